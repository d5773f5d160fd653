// Stand-in for the camera library's aspect ratios: the two ratios its sizes come in.
package com.fenvaro.lib.cameracompat;

public enum AspectRatio {
    FourThree(4, 3),
    SixteenNine(16, 9);

    private final int x;
    private final int y;

    AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The ratio of width to height, or null when it is neither. */
    public static AspectRatio of(int width, int height) {
        for (AspectRatio ratio : values()) {
            if (width * ratio.y == height * ratio.x) {
                return ratio;
            }
        }
        return null;
    }
}
