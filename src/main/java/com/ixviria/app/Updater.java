package com.ixviria.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/** In-app updates: asks the server for its version and hands a newer APK to the package
    installer; UpdateReceiver gets the installer's verdict. */
public final class Updater {
  public enum Check { UP_TO_DATE, INSTALLING, BUSY, FAILED }

  /** A version whose install failed is not tried again in the background for this long, so a
      phone that refuses it is not asked every ten minutes. */
  private static final long FAILED_PAUSE_MS = 24 * 60 * 60_000L;

  private static final AtomicBoolean running = new AtomicBoolean();

  private Updater() {}

  public static String versionName(Context c) {
    return info(c).versionName;
  }

  @SuppressWarnings("deprecation")
  public static int installedVersionCode(Context c) {
    PackageInfo p = info(c);
    return Build.VERSION.SDK_INT >= 28 ? (int) p.getLongVersionCode() : p.versionCode;
  }

  private static PackageInfo info(Context c) {
    try {
      return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // Our own package is always installed.
      throw new IllegalStateException(e);
    }
  }

  /** Runs a check unless the last one is younger than intervalMs; never on the caller's thread. */
  public static void maybeCheck(Context c, long intervalMs) {
    if (System.currentTimeMillis() - new Prefs(c).lastUpdateCheck() < intervalMs) return;
    // The application context, so the thread does not hold on to the activity.
    Context app = c.getApplicationContext();
    new Thread(() -> check(app, false)).start();
  }

  /**
   * Asks the server for its version and starts installing it when it is newer. force is the
   * user's own request: it also retries a version whose install failed lately. Blocks on the
   * network, so never call it on the main thread.
   */
  public static Check check(Context c, boolean force) {
    if (!running.compareAndSet(false, true)) return Check.BUSY;
    try {
      Prefs p = new Prefs(c);
      p.setLastUpdateCheck(System.currentTimeMillis());
      Api.Response r = Api.call("GET", "version", null, p.token());
      if (!r.ok()) {
        Log.w("IxviRia", "update: version check failed: " + r.error());
        return Check.FAILED;
      }
      // A missing code or download throws and counts as a bad answer.
      int code = r.json.getInt("code");
      String name = r.json.optString("name");
      p.setUpdateInfo(name, r.json.optString("notes"));
      if (code <= installedVersionCode(c)) return Check.UP_TO_DATE;
      if (!force && code == p.updateFailedCode()
          && System.currentTimeMillis() - p.updateFailedAt() < FAILED_PAUSE_MS) {
        Log.i("IxviRia", "update: " + name + " failed lately, skipped");
        return Check.UP_TO_DATE;
      }
      install(c, Api.base + r.json.getString("download"), name, code);
      Log.i("IxviRia", "update: installing " + name);
      return Check.INSTALLING;
    } catch (Exception e) {
      Log.w("IxviRia", "update failed", e);
      return Check.FAILED;
    } finally {
      running.set(false);
    }
  }

  /** Streams the APK into an installer session and commits it; the verdict goes to
      UpdateReceiver with the version's name and code. */
  private static void install(Context c, String url, String name, int code) throws IOException {
    PackageInstaller installer = c.getPackageManager().getPackageInstaller();
    int id = installer.createSession(
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    try (PackageInstaller.Session session = installer.openSession(id)) {
      try {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10_000);
        con.setReadTimeout(30_000);
        try {
          if (con.getResponseCode() != 200) {
            throw new IOException("download: HTTP " + con.getResponseCode());
          }
          // The stream must be closed before commit.
          try (InputStream in = con.getInputStream();
               OutputStream out = session.openWrite("update.apk", 0, con.getContentLengthLong())) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            session.fsync(out);
          }
        } finally {
          con.disconnect();
        }
        Intent status = new Intent("com.ixviria.app.UPDATE_STATUS")
            .setClass(c, UpdateReceiver.class)
            .putExtra("name", name)
            .putExtra("code", code);
        // Mutable: the installer fills in its status and, when it needs the user, the
        // confirmation intent.
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, status,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        session.commit(pi.getIntentSender());
      } catch (IOException | RuntimeException e) {
        // An unfinished session would keep its partial APK on the phone.
        session.abandon();
        throw e;
      }
    }
  }

  /** Brings the installer's confirmation forward: at once while the app is on screen, else as
      a notification the user can tap later. */
  public static void askToInstall(Context c, Intent confirm, String versionName) {
    if (MainActivity.Companion.getVisible()) {
      c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    }
    Context l = Lang.wrap(c);
    PendingIntent tap = PendingIntent.getActivity(c, 0, confirm,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(c, "ixviria_update")
        .setSmallIcon(R.drawable.ic_stat_bell)
        .setContentTitle(l.getString(R.string.update_ready_title))
        .setContentText(l.getString(R.string.update_ready_text, versionName))
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build();
    c.getSystemService(NotificationManager.class).notify("update", 1, n);
  }
}
