package com.ixviria.app;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/** Xiaomi (MIUI) specifics: its own permission for notifications that carry
 *  SMS, and its own permission editor. */
public abstract class Miui {

    /** Xiaomi, Redmi and POCO phones, matched by MANUFACTURER. */
    public static boolean isXiaomi() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Matched as substrings of the lowercased manufacturer, so any spelling of case passes.
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
    }

    /** Whether MIUI lets this app read notifications that carry SMS, read
     *  from MIUI's own AppOps code. Returns null on other phones and wherever
     *  the state cannot be read - which must NOT be taken as a denial.
     *  Calls the method by reflection, as it is not public API. */
    public static Boolean notificationSmsAllowed(Context c) {
        // Null on other phones means the check does not apply, not that it failed.
        if (!isXiaomi()) return null;
        try {
            AppOpsManager ops = c.getSystemService(AppOpsManager.class);
            java.lang.reflect.Method m = AppOpsManager.class.getMethod("checkOpNoThrow",
                    int.class, int.class, String.class);
            // 10018 is passed as the AppOps op code to MIUI's checkOpNoThrow, with this app's uid
            // and package.
            int res = (int) m.invoke(ops, 10018,
                    android.os.Process.myUid(), c.getPackageName());
            // Any mode other than allowed, such as ignored or default, counts as false.
            return res == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) {
            Log.i("IxviRia", "Xiaomi notification-SMS state unreadable: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /** Opens MIUI's permission editor for this app, falling back to the
     *  app's own settings page if that screen cannot be opened. */
    public static void openPermissions(Activity a) {
        try {
            // Throws on phones without this screen, which leads to the standard app details page.
            a.startActivity(new Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    .putExtra("extra_pkgname", a.getPackageName()));
        } catch (Exception e) {
            try {
                a.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception ignored) {}
        }
    }
}
