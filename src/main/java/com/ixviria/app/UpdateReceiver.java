package com.ixviria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/** The silent installer's verdict: asks the user when the install needs confirmation, and
    records a failed install. */
public class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (!"com.ixviria.app.UPDATE_STATUS".equals(intent.getAction())) return;
    // A missing status is read as a failure and recorded as one.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    String version = intent.getStringExtra("name");
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The installer needs the user's confirmation; bring it forward instead of losing it.
      Log.i("IxviRia", "update needs a tap on this phone");
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // The version label defaults to empty; without a confirmation intent nothing is shown.
      if (confirm != null) Updater.askToInstall(ctx, confirm, version == null ? "" : version);
      return;
    }
    if (status == PackageInstaller.STATUS_SUCCESS) {
      Log.i("IxviRia", "update installed");
      return;
    }
    String why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    Log.w("IxviRia", "update not installed: status " + status + " " + why);
    // Any status other than success or pending is stored with its code and the current time; a
    // missing code is stored as 0.
    new Prefs(ctx).setUpdateFailed(
        intent.getIntExtra("code", 0), System.currentTimeMillis());
  }
}
