/*
 * Tests CameraUtils.roundOrientation, which snaps a device angle to a multiple of 90 degrees but
 * keeps the earlier value until the angle is at least 50 degrees away from it.
 */
package media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CameraUtilsTest {
    @Test
    public void roundOrientationSnapsToTheNearestQuarterOnlyPastTheHysteresis() {
        // No earlier value (-1): the nearest quarter turn.
        assertEquals(0, CameraUtils.roundOrientation(44, -1));
        assertEquals(90, CameraUtils.roundOrientation(46, -1));
        assertEquals(0, CameraUtils.roundOrientation(359, -1));
        // The earlier value holds until the device is 50 degrees away, across 0 as well.
        assertEquals(0, CameraUtils.roundOrientation(49, 0));
        assertEquals(90, CameraUtils.roundOrientation(50, 0));
        assertEquals(0, CameraUtils.roundOrientation(311, 0));
        assertEquals(270, CameraUtils.roundOrientation(310, 0));
        // 20 is 110 degrees past 270 going through 0, so it snaps to 0.
        assertEquals(0, CameraUtils.roundOrientation(20, 270));
    }
}
