/*
 * Builds intents for the screens where the user can grant this app's permissions: its own details
 * page, the device maker's permission manager, or general settings. The first two pass through
 * resolvable, so a caller gets null instead of an intent that no activity answers, and can then
 * fall back to the next one.
 */
package utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/** Intents to the screens where a user grants this app's permissions. */
public class PermissionPageUtils {
    /** The app's own details page, or null when nothing on the device handles it. */
    public static Intent getAppDetailsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        return resolvable(context, intent);
    }

    /** The maker's own permission manager, or null when the device has none that resolves. */
    public static Intent getVendorPermissionIntent(Context context) {
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        // Locale.ROOT keeps the lowercasing independent of the device language. Makers outside
        // these five return null at once, with no resolve check.
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":
                intent.setAction("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg);
                break;
            case "huawei":
                intent.setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.permissionmanager.ui.MainActivity"));
                break;
            case "meizu":
                intent.setAction("com.meizu.safe.security.SHOW_APPSEC").putExtra("packageName", pkg);
                break;
            case "oppo":
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.PermissionManagerActivity"));
                break;
            case "vivo":
                intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"))
                        .putExtra("packagename", pkg);
                break;
            default:
                return null;
        }
        // Each branch sets either an action or an explicit component. Resolving it here catches
        // devices where that package or action is missing.
        return resolvable(context, intent);
    }

    public static Intent getSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_SETTINGS);
    }

    /**
     * Returns the intent itself when the package manager finds an activity for it, otherwise null.
     */
    private static Intent resolvable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
