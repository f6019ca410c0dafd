package com.ixviria.app;

import android.app.Notification;
import android.app.Person;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the M-PESA payment notifications the Safaricom apps and the SMS apps
 * put on the status bar, and hands the ones that parse as payments to the
 * same handler the SMS path uses.
 */
public class PaymentNotifications extends NotificationListenerService
{
    /* the apps this code trusts. A notification from anything else is ignored
     * before a single line of its text is read. */
    public static final Set<String> SAFARICOM = new HashSet<>(Arrays.asList(
            "com.safaricom.mpesa.lifestyle",
            "com.safaricom.mysafaricom",
            "com.safaricom.mpesa.business"));
    /**
     * Packages of the usual SMS apps; any other package is read only while it is the current
     * default SMS app.
     */
    public static final Set<String> SMS_APPS = new HashSet<>(Arrays.asList(
            "com.google.android.apps.messaging",
            "com.android.messaging",
            "com.android.mms",
            "com.samsung.android.messaging",
            "com.oneplus.mms"));

    /* whether notification access is granted to this app */
    public static boolean enabled(Context ctx)
    {
        return NotificationManagerCompat.getEnabledListenerPackages(ctx)
                .contains(ctx.getPackageName());
    }

    /**
     * The component name under which this listener is registered, for checking or requesting
     * notification access.
     */
    public static ComponentName component(Context ctx)
    {
        return new ComponentName(ctx, PaymentNotifications.class);
    }

    /**
     * Any exception from parsing is caught here, so one malformed notification never escapes into
     * the listener callback.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        try
        {
            read(sbn);
        }
        catch (Exception e)
        {
            /* a notification we cannot read is not fatal */
            Log.w("IxviRia", "notification not read: " + e.getClass().getSimpleName());
        }
    }

    public final void read(StatusBarNotification sbn)
    {
        String pkg = sbn.getPackageName();
        // Our own notifications are skipped, so an announcement we post is never read back as a
        // payment.
        if (pkg == null || pkg.equals(getPackageName())) return;

        boolean safaricom = SAFARICOM.contains(pkg);
        /* the current default SMS app is trusted whatever its package is called */
        if (!safaricom && !SMS_APPS.contains(pkg)
                && !pkg.equals(Telephony.Sms
                               .getDefaultSmsPackage(this))) return;

        Notification n = sbn.getNotification();

        /* group summaries only repeat the messages of their children */
        if (n == null || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
            return;
        /* never read while signed out */
        Prefs p = new Prefs(this);
        // Checked after the cheap package and flag tests and before any text is read.
        if (!p.sessionValid()) return;
        long now = System.currentTimeMillis();
        // A chat notification can hold a whole thread, so each message is judged on its own age
        // and text.
        for (Message m : messages(n, sbn.getPostTime()))
        {
            /* only messages from the last ten minutes */
            if (now - m.at > 600000L) continue;
            // Runs before the parser, so most non-payment texts cost only a length check and a
            // substring search.
            if (!plausible(m.text)) continue;

            /* Safaricom notifications are parsed as coming from MPESA; an SMS
             * app's sender is whatever that app shows for the thread. */
            String sender = safaricom ? "MPESA" : m.sender;
            MpesaParser.Result res = MpesaParser.parse(sender, m.text);

            // Without a transaction code a message is dropped here, even though the processor
            // could key it by a hash.
            if (res.kind == MpesaParser.Kind.IGNORED || res.txCode == null) continue;
            Log.i("IxviRia", "notification: " + res.kind + " from "
                    + (safaricom ? "M-PESA app" : "SMS app"));
            // The raw text is passed on, not the parse result; the handler parses it again and
            // drops duplicates by record id.
            deliver(sender, m.text, m.at);
        }
    }

    /* hand a posted text to the shared handler through the same service entry
     * the SMS path uses */
    public final void deliver(String sender, String text, long at)
    {
        Intent i = new Intent(AnnouncerService.SMS)
                .putExtra("sender", sender).putExtra("body", text)
                .putExtra("time", at).putExtra("source", "notif");
        try
        {
            AnnouncerService.send(this, i);
        }
        catch (Exception e)
        {
            /* the service could not start, so parse here and announce from
             * this process's own voice */
            Log.i("IxviRia", "notification: service not started ("
                    + e.getClass().getSimpleName() + "), announcing here");
            final Context app = getApplicationContext();
            // Runs on its own thread so speech and waiting never block the listener callback.
            new Thread(() ->
            {
                SmsReceiver.LocalVoice v = new SmsReceiver.LocalVoice(app);
                try
                {
                    PaymentProcessor.Outcome out =
                            PaymentProcessor.handle(app, sender, text, at, "notif");
                    if (out != null) PaymentRouter.announce(app, out, v);
                    // Waits up to 8.5 seconds for speech to finish before the voice is shut down
                    // in the finally block.
                    v.awaitIdle(8500L);
                }
                finally
                {
                    v.shutdown();
                }
            }, "ixviria-notification").start();
        }
    }

    /* the cheap first gate before parsing: a payment text mentions Ksh and is
     * longer than a few words */
    public static boolean plausible(String text)
    {
        // Matching ignores case, so "KSh", "Ksh" and "KSH" all pass. Texts of 20 characters or
        // fewer are rejected.
        return text != null && text.length() > 20
                && text.toLowerCase(Locale.ROOT).contains("ksh");
    }

    /** One message out of a notification: who it seems to be from, and body. */
    public static final class Message
    {
        /**
         * The sender may be null when neither a sender nor a conversation or notification title is
         * present.
         */
        public final String sender, text;
        public final long at;
        public Message(String sender, String text, long at)
        {
            this.sender = sender;
            this.text = text;
            this.at = at;
        }
    }

    /* pull out the message(s) behind a notification. A chat-style notification
     * carries its messages in android.messages; otherwise the body is the big
     * text or the plain text line. */
    @SuppressWarnings("deprecation")
    public static List<Message> messages(Notification n, long postTime)
    {
        List<Message> out = new ArrayList<>();
        Bundle x = n.extras;
        if (x == null) return out;

        // The conversation title is preferred over the plain title as a fallback sender.
        CharSequence convoTitle = x.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        if (convoTitle == null)
            convoTitle = x.getCharSequence(Notification.EXTRA_TITLE);

        Parcelable[] messages = x.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null && messages.length > 0)
        {
            for (Parcelable pb : messages)
            {
                // Entries that are not Bundles, or that have no text, are skipped without ending
                // the loop.
                if (!(pb instanceof Bundle)) continue;
                Bundle b = (Bundle) pb;
                CharSequence body = b.getCharSequence("text");
                if (body == null) continue;
                CharSequence who = b.getCharSequence("sender");
                /* newer builders put the sender as a Person under its own key */
                if (who == null && Build.VERSION.SDK_INT >= 28)
                    who = personName(b.getParcelable("sender_person"));
                if (who == null) who = convoTitle;
                // A missing or zero message time falls back to the notification's post time, which
                // keeps the ten-minute window usable.
                long t = b.getLong("time", 0);
                out.add(new Message(str(who), body.toString(),
                        t > 0 ? t : postTime));
            }
            // When a conversation payload exists, the big text and text lines are never read, even
            // if every entry was skipped.
            return out;
        }

        /* no conversation payload: a big text or a bare text line, timed by the
         * notification's own when, else by its post time */
        CharSequence body = x.getCharSequence(Notification.EXTRA_BIG_TEXT);
        // The big text is preferred because the single text line may be cut short.
        if (body == null) body = x.getCharSequence(Notification.EXTRA_TEXT);
        if (body != null)
        {
            long when = n.when > 0 ? n.when : postTime;
            out.add(new Message(str(convoTitle), body.toString(), when));
        }
        return out;
    }

    public static CharSequence personName(Parcelable pb)
    {
        if (pb instanceof Person)
            return ((Person) pb).getName();
        return null;
    }

    public static String str(CharSequence cs)
    {
        return cs == null ? null : cs.toString();
    }
}
