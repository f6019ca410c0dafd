package com.ixviria.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The long-running listener: handles forwarded payment messages and speaks them through one
 * Announcer, in the foreground so the system keeps it alive.
 */
public class AnnouncerService extends Service {

    public static final String SMS = "com.ixviria.app.SMS";
    public static final String PREVIEW = "com.ixviria.app.PREVIEW";
    public static final String RELOAD = "com.ixviria.app.RELOAD";
    public static final String STOP = "com.ixviria.app.STOP";
    /** Sent by the Watchdog after it found the service down. */
    public static final String CATCH_UP = "com.ixviria.app.CATCH_UP";

    private static volatile boolean running = false;

    /** One thread, so messages are handled and spoken in the order they arrived. */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private Announcer announcer;
    /** Set by the first start of this instance, which is the one that catches up. */
    private boolean started = false;
    private final PaymentRouter.Voice voice = text -> announcer.announce(text, true);

    /**
     * Throws where Android refuses a foreground start from the background; callers then
     * announce by themselves.
     */
    public static void send(Context ctx, Intent intent) {
        ctx.startForegroundService(intent.setComponent(new ComponentName(ctx, AnnouncerService.class)));
    }

    /** Start listening. */
    public static void start(Context ctx) {
        send(ctx, new Intent());
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        announcer = new Announcer(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting the service after its process was killed.
        final String action = intent == null ? null : intent.getAction();
        if (STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Called on every start, since each startForegroundService must be answered in time.
        startForeground(1, notification());
        Prefs prefs = new Prefs(this);
        // Read before it is overwritten: the first start after the service was down, whatever
        // sent it, looks back to when it was last alive; a later one has missed nothing.
        final long since = started ? 0 : prefs.aliveAt();
        started = true;
        prefs.setAliveAt(System.currentTimeMillis());
        work.execute(() -> {
            try {
                handle(intent, action, since);
            } catch (Exception e) {
                // One failed message must not take the process down with the executor thread.
                Log.w("IxviRia", "service: " + action + " failed: " + e);
            }
        });
        return START_STICKY;
    }

    private void handle(Intent intent, String action, long since) {
        if (SMS.equals(action)) {
            String source = intent.getStringExtra("source");
            PaymentProcessor.Outcome out = PaymentProcessor.handle(this,
                    intent.getStringExtra("sender"), intent.getStringExtra("body"),
                    intent.getLongExtra("time", System.currentTimeMillis()),
                    source == null ? "sms" : source);
            if (out != null) {
                PaymentRouter.announce(this, out, voice);
            }
        } else if (PREVIEW.equals(action)) {
            voice.say(intent.getStringExtra("text"));
        } else if (RELOAD.equals(action)) {
            announcer.reload();
        }
        // After the message itself, so one that is also in the inbox is said as it came; a later
        // start's since of 0 looks back at nothing.
        Watchdog.catchUp(this, since, voice);
    }

    private Notification notification() {
        // Localized like the channel, in the app's language rather than the phone's.
        Context localized = Lang.wrap(this);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "ixviria_service")
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setContentTitle(localized.getString(R.string.notif_title))
                .setContentText(localized.getString(R.string.notif_text))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        running = false;
        // Queued behind the messages already taken, so those are still said before the voice
        // goes.
        work.execute(announcer::shutdown);
        work.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
