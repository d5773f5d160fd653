// Stand-in for the camera library's capabilities: the sizes a camera offers, and its flash modes.
package com.fenvaro.lib.cameracompat;

import java.util.ArrayList;
import java.util.List;

public class CameraCapabilities {
    public enum FlashMode {
        OFF,
        TORCH
    }

    private final List<Size> previewSizes;
    private final List<Size> videoSizes;
    private final List<Size> pictureSizes;

    CameraCapabilities(List<Size> previewSizes, List<Size> videoSizes, List<Size> pictureSizes) {
        this.previewSizes = previewSizes;
        this.videoSizes = videoSizes;
        this.pictureSizes = pictureSizes;
    }

    // Each getter hands out a copy the caller may sort.
    public List<Size> getPreviewSizes() {
        return new ArrayList<>(previewSizes);
    }

    public List<Size> getVideoSizes() {
        return new ArrayList<>(videoSizes);
    }

    public List<Size> getPictureSizes() {
        return new ArrayList<>(pictureSizes);
    }
}
