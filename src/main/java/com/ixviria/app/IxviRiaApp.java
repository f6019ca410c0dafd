package com.ixviria.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Anything that runs before the first activity or receiver does. */
public class IxviRiaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The server's address is a setting of the build, pointed at this machine in runs and tests.
        Api.base = getString(R.string.server_url);
        createChannels(this);
    }

    /** Creates the app's notification channels with localized names. */
    public static void createChannels(Context c) {
        // Names come from the localized context and the manager from the original one.
        Context localized = Lang.wrap(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        // Creating a channel that already exists only updates its name, so running this again, for
        // example after a language change, keeps the user's importance setting.
        NotificationChannel service = new NotificationChannel("ixviria_service",
                localized.getString(R.string.channel_running), NotificationManager.IMPORTANCE_LOW);
        service.setShowBadge(false);
        nm.createNotificationChannel(service);

        // These ids must match the ones used when posting notifications.
        nm.createNotificationChannel(new NotificationChannel("ixviria_alert",
                localized.getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH));

        nm.createNotificationChannel(new NotificationChannel("ixviria_update",
                localized.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
