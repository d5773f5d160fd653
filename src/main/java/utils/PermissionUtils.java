/*
 * Lists the runtime permissions a recording asks for: microphone access only.
 */
package utils;

import android.Manifest;

public class PermissionUtils {
    public static final String[] RECORD_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
}
