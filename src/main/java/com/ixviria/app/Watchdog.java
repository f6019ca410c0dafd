package com.ixviria.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/** Wakes the app every interval while signed in, restarts the announcer when it was killed,
    and tells the payments that arrived while it was down. */
public class Watchdog extends BroadcastReceiver {
  /** The window PaymentNotifications reads in; a receipt older than this is too old to say. */
  private static final long RECENT_MS = 600_000L;

  public static void schedule(Context ctx, long intervalMs) {
    Context app = ctx.getApplicationContext();
    PendingIntent wake = PendingIntent.getBroadcast(app, 0,
        new Intent(app, Watchdog.class).putExtra("interval", intervalMs),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Inexact, so no exact-alarm permission is needed, but still delivered in Doze; setting the
    // same PendingIntent again replaces the pending alarm rather than adding one.
    app.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, wake);
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    final Context app = ctx.getApplicationContext();
    // Not re-armed once signed out; the next sign-in schedules it again.
    if (!new Prefs(app).sessionValid()) return;
    schedule(app, intent.getLongExtra("interval", 60_000L));
    if (AnnouncerService.isRunning() || !Setup.smsGranted(app)) return;
    try {
      AnnouncerService.send(app, new Intent(AnnouncerService.CATCH_UP));
    } catch (Exception backgroundStartBlocked) {
      // The service could not be started; catch up here, keeping the receiver alive until done.
      final PendingResult result = goAsync();
      final long since = new Prefs(app).aliveAt();
      new Thread(() -> {
        SmsReceiver.LocalVoice voice = new SmsReceiver.LocalVoice(app);
        try {
          catchUp(app, since, voice);
          voice.awaitIdle(8500);
        } finally {
          voice.shutdown();
          result.finish();
        }
      }).start();
    }
  }

  /**
   * Stores the M-PESA messages the inbox got since the announcer was last alive and the store
   * lacks. Of the receipts among them, the recent ones are said late and the rest counted missed.
   */
  public static void catchUp(Context ctx, long since, PaymentRouter.Voice voice) {
    Prefs prefs = new Prefs(ctx);
    // An announcer never alive before has missed nothing; it is not the whole inbox's history.
    if (since <= 0 || !prefs.sessionValid() || !Setup.smsGranted(ctx)) return;
    PaymentStore store = PaymentStore.get(ctx);
    String lang = prefs.languageOrDefault();
    long now = System.currentTimeMillis();
    int missed = 0;
    long lastMissed = 0;
    try (Cursor c = ctx.getContentResolver().query(Inbox.SMS_INBOX,
        new String[]{"address", "body", "date"}, "date >= ?",
        new String[]{Long.toString(since)}, "date ASC")) {
      while (c != null && c.moveToNext()) {
        String sender = c.getString(0);
        // Only the M-PESA sender's messages, as in Inbox: a forgery is never said from here.
        if (!MpesaParser.isTrustedSender(sender)) continue;
        String body = c.getString(1);
        long when = c.getLong(2);
        MpesaParser.Result r = MpesaParser.parse(sender, body);
        if (r.kind == MpesaParser.Kind.IGNORED) continue;
        String id = PaymentProcessor.recordId(r, sender, body);
        // Rows already stored were handled when they came; money going out is only stored.
        if (!store.insertIfNew(id, r, sender, when, "sms")
            || r.kind != MpesaParser.Kind.RECEIVED) continue;
        if (now - when <= RECENT_MS) {
          voice.say(Templates.late(PaymentProcessor.speech(ctx, r, when), lang));
          store.setAnnounce(id, "late");
        } else {
          store.setAnnounce(id, "missed");
          missed++;
          // Oldest first, so the last one counted is the latest.
          lastMissed = when;
        }
      }
    }
    if (missed > 0) prefs.addMissed(missed, lastMissed);
  }
}
