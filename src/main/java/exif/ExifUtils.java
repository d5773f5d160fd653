/*
 * Scans the JPEG's marker segments for an APP1 segment that starts with the Exif signature. It
 * then reads the TIFF header's byte order and walks the first IFD to find the orientation entry,
 * checking reads against the segment end. toRotationDegrees turns the orientation into degrees.
 */
package exif;

import java.nio.charset.StandardCharsets;

/**
 * Reads the orientation tag from the EXIF block of a JPEG.
 */
public class ExifUtils {
    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * Returns the EXIF orientation (1 to 8) of the JPEG, or 0 when it has none.
     */
    public static int getOrientation(byte[] jpeg) {
        // Every JPEG starts with FFD8; anything else, or fewer than 4 bytes, counts as having no
        // orientation.
        if (jpeg == null || jpeg.length < 4 || u16(jpeg, 0, false) != 0xFFD8) {
            return 0;
        }
        int offset = 2;
        // Walks the marker segments up to the start of the image data.
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF) {
            int marker = jpeg[offset + 1] & 0xFF;
            // The length counts its own two bytes but not the marker, hence the step of 2 +
            // length; e.g. a segment at 2 with length 16 moves offset to 20.
            int length = u16(jpeg, offset + 2, false);
            if (marker == 0xDA) {
                // Start of scan: compressed image data follows, so no further segments are read.
                break;
            }
            if (marker == 0xE1 && length >= 8 && offset + 2 + length <= jpeg.length
                    && new String(jpeg, offset + 4, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) {
                // The body starts after the marker and length (offset + 4); the 6-byte signature
                // ends at offset + 10, where the TIFF header begins.
                return readOrientation(jpeg, offset + 10, offset + 2 + length);
            }
            offset += 2 + length;
        }
        return 0;
    }

    // tiff is where the TIFF header starts; end is where the APP1 segment ends.
    private static int readOrientation(byte[] jpeg, int tiff, int end) {
        if (tiff + 8 > end) {
            return 0;
        }
        // "II" marks little-endian; anything else is read as big-endian.
        boolean little = jpeg[tiff] == 'I';
        // Bytes 4 to 7 hold IFD0's offset from the start of the TIFF header; the usual value of 8
        // puts IFD0 right after the header.
        int ifd = tiff + u32(jpeg, tiff + 4, little);
        if (ifd + 2 > end) {
            return 0;
        }
        int count = u16(jpeg, ifd, little);
        for (int i = 0; i < count; i++) {
            // Each entry is 12 bytes: tag, type, count, then a 4-byte value field whose first two
            // bytes hold the SHORT orientation.
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > end) {
                break;
            }
            if (u16(jpeg, entry, little) == TAG_ORIENTATION) {
                return u16(jpeg, entry + 8, little);
            }
        }
        return 0;
    }

    private static int u16(byte[] b, int at, boolean little) {
        int first = b[at] & 0xFF;
        int second = b[at + 1] & 0xFF;
        return little ? (second << 8) | first : (first << 8) | second;
    }

    /**
     * In little-endian the high half is in the later two bytes; e.g. bytes 08 00 00 00 read as
     * little-endian give 8.
     */
    private static int u32(byte[] b, int at, boolean little) {
        int high = u16(b, little ? at + 2 : at, little);
        int low = u16(b, little ? at : at + 2, little);
        return (high << 16) | low;
    }

    /**
     * Degrees to rotate the decoded picture clockwise to make it upright: orientations 6, 3 and 8
     * give 90, 180 and 270; any other gives 0.
     */
    public static int toRotationDegrees(int orientation) {
        switch (orientation) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
