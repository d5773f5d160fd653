/*
 * File helpers for the camera's temporary videos: a path stamped with the current time in the
 * app's external files folder, and a recursive delete of a folder.
 */
package utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    /**
     * A new video path in the app's "TemporaryFile" folder, which the camera screen empties when
     * its preview returns.
     */
    public static String getVideoFilePath(Context context) {
        File dir = context.getExternalFilesDir("TemporaryFile");
        return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /** Deletes the folder and everything in it. */
    public static void deleteDirectory(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children are deleted first, since a folder can only be deleted once it is
                    // empty.
                    deleteDirectory(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        // listFiles gives null for a plain file, so a path to a file simply deletes that file.
        dir.delete();
    }
}
