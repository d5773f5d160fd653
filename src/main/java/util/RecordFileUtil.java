/*
 * Builds the file names for recording: a cache file per segment, a file under files/records per
 * saved recording, and titles made from a prefix and the time. The extension comes from the
 * "recordFormat" setting through getExtension and includes its leading dot.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names and paths of recorded segments and saved recordings.
 */
public class RecordFileUtil {
    // The "recordFormat" setting is an index into this list.
    private static final String[] EXTENSIONS = {".mp3", ".amr", ".3gpp"};

    public static String getExtension(SharedPreferences prefs) {
        // An unset value falls back to 0, which gives ".mp3"; stored values must be 0 to 2.
        return EXTENSIONS[prefs.getInt("recordFormat", 0)];
    }

    /**
     * A new file in the cache folder for one recorded segment.
     */
    public static String createSegmentPath(Context context, String extension) {
        return new File(context.getCacheDir(), "segment_" + System.currentTimeMillis() + extension).getPath();
    }

    /**
     * A file in the records folder, named by the current time when name is null.
     */
    public static String createRecordPath(Context context, String name, boolean mkdirs, String extension) {
        File dir = new File(context.getFilesDir(), "records");
        if (mkdirs) {
            dir.mkdirs();
        }
        // Names have one-second resolution, so two unnamed records in the same second get the same
        // path.
        return new File(dir, (name == null ? timestamp() : name) + extension).getPath();
    }

    /**
     * The part after the last dot, e.g. "mp3".
     */
    public static String getSuffix(String path) {
        // E.g. ".../a.mp3" gives "mp3"; a path without a dot comes back whole, since lastIndexOf
        // gives -1.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * A recording's title: the prefix, the current time and the extension.
     */
    public static String createRecordName(Context context, String prefix, String extension) {
        // E.g. prefix "Rec" with ".mp3" gives "Rec_", then the time as yyyyMMdd_HHmmss, then
        // ".mp3".
        return prefix + "_" + timestamp() + extension;
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
