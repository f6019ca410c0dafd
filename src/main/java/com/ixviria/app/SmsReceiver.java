/*
 * Splits an incoming SMS broadcast into one joined message per sender and hands each to
 * AnnouncerService. If starting that service throws, the receiver goes async, processes and
 * announces every joined message on a new thread, then releases the broadcast.
 */
package com.ixviria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/** Incoming SMS, as a backup to notification capture. */
public class SmsReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
    final Context app = ctx.getApplicationContext();
    // Nothing is done without a valid stored session.
    if (!new Prefs(app).sessionValid()) return;
    SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    if (parts == null || parts.length == 0) return;
    // Multipart messages are joined per sender.
    final Map<String, StringBuilder> bySender = new LinkedHashMap<>();
    // The arrival clock is the fallback; any part with a positive timestamp overrides it, so the
    // last such part wins.
    long when = System.currentTimeMillis();
    for (SmsMessage p : parts) {
      if (p == null) continue;
      String sender = p.getDisplayOriginatingAddress();
      StringBuilder body = bySender.get(sender);
      // LinkedHashMap keeps senders in first-seen order, which is the order they are forwarded and
      // announced.
      if (body == null) bySender.put(sender, body = new StringBuilder());
      body.append(p.getDisplayMessageBody());
      if (p.getTimestampMillis() > 0) when = p.getTimestampMillis();
    }
    for (Map.Entry<String, StringBuilder> e : bySender.entrySet()) {
      Intent forward = new Intent(AnnouncerService.SMS)
          .putExtra("sender", e.getKey())
          .putExtra("body", e.getValue().toString())
          .putExtra("time", when);
      try {
        AnnouncerService.send(app, forward);
      } catch (Exception backgroundStartBlocked) {
        // The service could not be started; handle and announce everything here, keeping
        // the receiver alive until done.
        final PendingResult result = goAsync();
        // A final copy, because the lambda cannot capture the reassigned when.
        final long receivedAt = when;
        new Thread(() -> {
          LocalVoice voice = new LocalVoice(app);
          try {
            for (Map.Entry<String, StringBuilder> message : bySender.entrySet()) {
              PaymentProcessor.Outcome item = PaymentProcessor.handle(app,
                  message.getKey(), message.getValue().toString(), receivedAt, "sms");
              if (item != null) PaymentRouter.announce(app, item, voice);
            }
            // Lets queued speech finish, waiting at most 8500 ms, before the engine is shut down.
            voice.awaitIdle(8500);
          } finally {
            voice.shutdown();
            // Runs even if processing throws, so the held broadcast is always released.
            result.finish();
          }
        }).start();
        // Ends the loop, so no further sends are tried once the thread has taken over.
        return;
      }
    }
  }

  /**
   * Speaks through an Announcer created on the first say, so awaitIdle and shutdown do nothing if
   * nothing was said.
   */
  public static final class LocalVoice implements PaymentRouter.Voice {
    public final Context ctx;
    public Announcer announcer;

    public LocalVoice(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void say(String text) {
      if (announcer == null) announcer = new Announcer(ctx);
      announcer.announce(text, true);
    }

    public void awaitIdle(long timeoutMs) {
      if (announcer != null) announcer.awaitIdle(timeoutMs);
    }

    public void shutdown() {
      if (announcer != null) announcer.shutdown();
    }
  }
}
