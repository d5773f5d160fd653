// Stand-in for the camera library's settings: only the flash mode is kept.
package com.fenvaro.lib.cameracompat;

public class CameraSettings {
    private CameraCapabilities.FlashMode flashMode = CameraCapabilities.FlashMode.OFF;

    public void setFlashMode(CameraCapabilities.FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    CameraCapabilities.FlashMode getFlashMode() {
        return flashMode;
    }
}
