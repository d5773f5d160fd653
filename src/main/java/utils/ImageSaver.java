/*
 * Writes a bitmap to the app's external files as a JPEG at quality 95 and returns the absolute
 * path, or null on any failure.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
    /**
     * Saves the bitmap as name.jpg in the app's "TemporaryFile" folder and returns its path, or
     * null when it cannot be written. recycle frees the bitmap afterwards.
     */
    public static String save(Context context, Bitmap bitmap, String name, boolean recycle) {
        File file = new File(context.getExternalFilesDir("TemporaryFile"), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, failures included, so a caller that passes true never gets the
            // bitmap back in usable form.
            if (recycle) {
                bitmap.recycle();
            }
        }
        return file.getAbsolutePath();
    }
}
