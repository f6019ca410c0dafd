package com.ixviria.app;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/** The guided-setup checks and the handful of Settings shortcuts the setup screens need. */
public abstract class Setup {
  /**
   * Requested together; smsGranted only reports true when both are held.
   */
  public static final String[] SMS_PERMISSIONS = {
      Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

  public static boolean smsGranted(Context ctx) {
    return ctx.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        && ctx.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean notifGranted(Context ctx) {
    // Before Android 13 there is no runtime notification permission, so posting is treated as
    // granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
  }

  /** Whether this app is exempt from battery optimizations. */
  public static boolean batteryOk(Context ctx) {
    PowerManager pm = ctx.getSystemService(PowerManager.class);
    // A missing PowerManager counts as not exempt, which keeps setup pending.
    return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
  }

  /** Whether this app's notification listener is enabled. */
  public static boolean notificationAccess(Context ctx) {
    return PaymentNotifications.enabled(ctx);
  }

  /** The phone's media volume, as a percentage of its maximum. */
  public static int mediaVolumePercent(Context ctx) {
    AudioManager am = ctx.getSystemService(AudioManager.class);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Integer division floors, so volume 7 of max 15 gives 46, not 47. A zero maximum returns 0
    // instead of dividing by zero.
    return max == 0 ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
  }

  /**
   * The fraction is scaled to the stream's own step count and rounded: 0.8 of a 15-step stream
   * sets step 12. FLAG_SHOW_UI shows the system volume bar.
   */
  public static void setMediaVolume(Context ctx, float fraction) {
    AudioManager am = ctx.getSystemService(AudioManager.class);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    am.setStreamVolume(AudioManager.STREAM_MUSIC,
        Math.round(max * fraction), AudioManager.FLAG_SHOW_UI);
  }

  public static boolean isVivo() {
    // Lower-cased with Locale.ROOT so the match does not depend on the phone's language.
    String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    if (m.contains("vivo")) return true;
    return false;
  }

  public static boolean isXiaomi() {
    return Miui.isXiaomi();
  }

  /** True once the Xiaomi extra has been granted, false once switched off, null when this
      phone has no such control. */
  public static Boolean xiaomiSmsAllowed(Context ctx) {
    return Miui.notificationSmsAllowed(ctx);
  }

  /** On Vivo phones setup stays pending until the autostart and power pages have been visited
      and the app is locked. */
  public static boolean vivoPending(Context ctx) {
    // Vivo checks never hold up setup on other brands.
    if (!isVivo()) return false;
    Prefs p = new Prefs(ctx);
    return !p.autostartVisited() || !p.vivoPowerVisited() || !p.vivoLocked();
  }

  /**
   * Each check must pass; an unknown Xiaomi state (null) does not block completion.
   */
  public static boolean allDone(Context ctx) {
    // Notification access is not part of the verdict, and the Xiaomi extra only holds it
    // when it is known to be off.
    return smsGranted(ctx) && notifGranted(ctx) && batteryOk(ctx)
        && !Boolean.FALSE.equals(Miui.notificationSmsAllowed(ctx)) && !vivoPending(ctx);
  }

  // ---- Settings shortcuts: each falls back to a more general page ----

  public static void openBattery(Context ctx) {
    // Asks for the exemption for this package directly; if no activity takes it, the general
    // optimization list opens instead.
    Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + ctx.getPackageName()));
    if (!tryStart(ctx, direct)) {
      tryStart(ctx, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
  }

  /** Each OEM buries "autostart" somewhere different; try the known spots before giving up. */
  public static final String[][] AUTOSTART = {
      {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
      {"com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"},
      {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
      {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
      {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
      {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
      {"com.iqoo.secure",
          "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
      {"com.iqoo.secure",
          "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
      {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
      {"com.huawei.systemmanager",
          "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
      {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
  };

  /** Vivo's power-management screens, tried in order. */
  public static final String[][] VIVO_POWER = {
      {"com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"},
      {"com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity"},
  };

  public static void openVivoPower(Context ctx) {
    // Marked visited before any page opens, so even a failed launch counts as visited for
    // vivoPending.
    new Prefs(ctx).setVivoPowerVisited();
    for (String[] c : VIVO_POWER) {
      if (tryStart(ctx, new Intent().setComponent(new ComponentName(c[0], c[1])))) return;
    }
    openAppDetails(ctx);
  }

  /** Opens this app's permission page; outside an Activity, the app details page instead. */
  public static void openXiaomiPermissions(Context ctx) {
    // Recorded as visited whether or not a page actually opens.
    new Prefs(ctx).setSmsPermPageVisited();
    if (ctx instanceof Activity) {
      Miui.openPermissions((Activity) ctx);
    } else {
      openAppDetails(ctx);
    }
  }

  public static void openAutostart(Context ctx) {
    // As with the power page, the visit is recorded up front and the app details page is the last
    // fallback.
    new Prefs(ctx).setAutostartVisited();
    for (String[] c : AUTOSTART) {
      if (tryStart(ctx, new Intent().setComponent(new ComponentName(c[0], c[1])))) return;
    }
    openAppDetails(ctx);
  }

  /** On Android 11 and up, opens this listener's own page; otherwise the listener list, and
      failing that the app details. */
  public static void openNotificationAccess(Context ctx) {
    // The detail action and its extra exist only from Android 11; the component is passed in
    // flattened string form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        && tryStart(ctx,
            new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    PaymentNotifications.component(ctx).flattenToString()))) {
      return;
    }
    if (!tryStart(ctx, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))) {
      openAppDetails(ctx);
    }
  }

  public static void openAppDetails(Context ctx) {
    tryStart(ctx, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName())));
  }

  public static void openWifiSettings(Context ctx) {
    tryStart(ctx, new Intent(Settings.ACTION_WIFI_SETTINGS));
  }

  /**
   * Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. Any exception, including no
   * matching activity, yields false so callers can fall back.
   */
  public static boolean tryStart(Context ctx, Intent i) {
    if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(i);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

}
