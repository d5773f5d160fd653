/*
 * A point's x can be moved after creation while y stays fixed, so a point can shift along the line
 * without being rebuilt.
 */
package cn.fenvaro.tools.soundmeter.models;

/**
 * One point of the camera spectrum line. The constructor takes y first, as the view computes it.
 */
public class WaveformPoint {
    private float x;
    private final float y;

    public WaveformPoint(float y, float x) {
        this.y = y;
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }
}
