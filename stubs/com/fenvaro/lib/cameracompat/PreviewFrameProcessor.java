// Stand-in for the camera library's preview frame processor: only its listener type is named here,
// and the stand-in hands no frames to it.
package com.fenvaro.lib.cameracompat;

public class PreviewFrameProcessor {
    public interface Listener {
    }
}
