/*
 * One global level shared by every caller; e.g. readings of 60 then 70 leave 65, and a further 80
 * leaves 72.5.
 */
package utils;

/**
 * Smooths successive dB readings: each reading moves value halfway towards it.
 */
public class DecibelFilter {
    public static float value;

    public static void update(float db) {
        // The first reading is taken as it is, so the level does not climb up from 0.
        value = value == 0 ? db : value + (db - value) * 0.5f;
    }
}
