/*
 * Builds small JPEG byte arrays in memory and checks that ExifUtils finds the orientation in the
 * EXIF block in either byte order. It also checks how orientation codes map to rotation degrees.
 * The EXIF block comes after a JFIF segment, so the reader has to step over one segment before
 * finding it.
 */
package exif;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ExifUtilsTest {
    private static void segment(ByteArrayOutputStream out, int marker, byte[] body) {
        out.write(0xFF);
        out.write(marker);
        // The length is big-endian and counts its own two bytes, so the ten-byte body at the end
        // gets 0x00, 0x0C. write(int) keeps only the low eight bits of each value.
        out.write((body.length + 2) >> 8);
        out.write(body.length + 2);
        out.write(body, 0, body.length);
    }

    /** A JPEG with a JFIF segment first, then an EXIF block whose first IFD holds a width tag and, if given, the orientation. */
    private static byte[] jpeg(ByteOrder order, int orientation) {
        // 38 bytes: an 8-byte header whose first-IFD offset is 8, a 2-byte entry count of 2, two
        // 12-byte entries, and 4 zero bytes left as the next-IFD offset.
        ByteBuffer tiff = ByteBuffer.allocate(38).order(order);
        byte mark = (byte) (order == ByteOrder.LITTLE_ENDIAN ? 'I' : 'M');
        tiff.put(mark).put(mark).putShort((short) 42).putInt(8).putShort((short) 2);
        // Each entry's four value bytes hold one 16-bit value followed by a zero short, written in
        // the buffer's byte order like every other number.
        tiff.putShort((short) 0x0100).putShort((short) 3).putInt(1).putShort((short) 640).putShort((short) 0);
        // With orientation 0 a different tag takes the second slot, so that IFD has no orientation
        // at all and the reader returns 0.
        tiff.putShort((short) (orientation == 0 ? 0x0101 : 0x0112)).putShort((short) 3).putInt(1)
                .putShort((short) orientation).putShort((short) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        segment(out, 0xE0, "JFIF\0\1\1\0\0\1\0\1\0\0".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream app1 = new ByteArrayOutputStream();
        app1.write("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, 6);
        app1.write(tiff.array(), 0, 38);
        segment(out, 0xE1, app1.toByteArray());
        segment(out, 0xDA, new byte[10]);
        return out.toByteArray();
    }

    @Test
    public void theOrientationTagGivesTheRotationInEitherByteOrder() {
        assertEquals(6, ExifUtils.getOrientation(jpeg(ByteOrder.BIG_ENDIAN, 6)));
        assertEquals(8, ExifUtils.getOrientation(jpeg(ByteOrder.LITTLE_ENDIAN, 8)));
        assertEquals(0, ExifUtils.getOrientation(jpeg(ByteOrder.BIG_ENDIAN, 0)));
        assertEquals(90, ExifUtils.toRotationDegrees(6));
        assertEquals(180, ExifUtils.toRotationDegrees(3));
        assertEquals(270, ExifUtils.toRotationDegrees(8));
        // Code 1 gives no rotation.
        assertEquals(0, ExifUtils.toRotationDegrees(1));
    }
}
