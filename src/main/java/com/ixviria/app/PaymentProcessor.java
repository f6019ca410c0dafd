package com.ixviria.app;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The one place an M-PESA message becomes a decision: parse, store, and pick
 * what is said. Whichever path delivered the text, the store is keyed by the
 * record id, so a message arriving by more than one path is announced once.
 */
public abstract class PaymentProcessor
{
    /** A message worth handling further, and what was decided about it. */
    public static final class Outcome
    {
        public final MpesaParser.Result result;
        public final String speech;
        public final String recordId;
        public Outcome(MpesaParser.Result result, String speech, String recordId)
        {
            this.result = result;
            this.speech = speech;
            this.recordId = recordId;
        }
    }

    /**
     * Parse, store, and if it should be spoken, render the phrase. Returns null
     * when there is nothing to act on: signed out, not an M-PESA message, a
     * duplicate, or money going out (recorded but not announced).
     */
    public static Outcome handle(Context ctx, String sender, String body, long time,
                                 String source)
    {
        Prefs p = new Prefs(ctx);
        if (!p.sessionValid()) return null;

        MpesaParser.Result r = MpesaParser.parse(sender, body);
        if (r.kind == MpesaParser.Kind.IGNORED) return null;
        // The id is computed before storing, so the same message arriving by another path maps to
        // the same row.
        String ref = recordId(r, sender, body);

        PaymentStore store = PaymentStore.get(ctx);
        boolean firstSeen = store.insertIfNew(ref, r, sender, time, source);
        // For duplicates, only what the row lacks is filled in, and never from a notification
        // delivery.
        if (!firstSeen)
        {
            /* already stored: remember this delivery's source, and unless it
             * came from a notification, let it fill in what the row is missing */
            store.markSource(ref, source);
            if (!PaymentStore.fromNotification(source))
                store.fillMissing(ref, r);
        }
        Log.i("IxviRia", "message " + r.kind
                + (r.out != null ? "/" + r.out : "") + " via " + source
                + (firstSeen ? " stored" : " duplicate"));

        // Only the first delivery produces speech. Money going out is stored but returns null.
        if (firstSeen && r.kind != MpesaParser.Kind.SPENT)
            return new Outcome(r, speech(ctx, r, time), ref);
        return null;
    }

    public static String speech(Context ctx, MpesaParser.Result r, long time)
    {
        Prefs p = new Prefs(ctx);
        String lang = p.languageOrDefault();
        if (r.kind == MpesaParser.Kind.SUSPECT_FAKE)
            return Templates.withBrand(Templates.warning(lang));

        return Templates.withBrand(
                Templates.render(p.template(lang), vars(ctx, r, time), lang));
    }

    /* template variables; the time is the payment's own time if the message
     * said one, else when it reached the device */
    public static Map<String, String> vars(Context ctx, MpesaParser.Result r, long time)
    {
        // Today's figures: index 0 is the count and index 1 is the total amount.
        long[] stats = PaymentStore.get(ctx).todayStats();
        Map<String, String> v = new HashMap<>();
        v.put("amount", r.amountSpoken);
        v.put("name", r.payerName);
        v.put("time", new SimpleDateFormat("HH:mm", Locale.ROOT)
                .format(new Date(r.txTime > 0 ? r.txTime : time)));
        v.put("count", Long.toString(stats[0]));
        v.put("total", MpesaParser.spokenAmount(stats[1]));
        return v;
    }

    /* kind letter and transaction code ('O' for money going out), or a hash of
     * sender and body when the message has no code */
    public static String recordId(MpesaParser.Result r, String sender, String body)
    {
        // A code-based id uses the first letter of the kind name, except money going out, which
        // uses 'O'. The same code under different kinds stays distinct.
        if (r.txCode != null)
            return (r.kind == MpesaParser.Kind.SPENT ? 'O' : r.kind.name().charAt(0))
                    + ":" + r.txCode;
        // A null sender hashes as empty, so the same body gives the same id with or without a
        // sender.
        return "H:" + sha1(
                (sender == null ? "" : sender) + "|" + body);
    }

    public static String sha1(String s)
    {
        try
        {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 10 digest bytes are used, giving a 20-hex-character id.
            for (int i = 0; i < 10; i++) sb.append(String.format(Locale.ROOT, "%02x", d[i]));
            return sb.toString();
        }
        catch (Exception e)
        {
            // Fallback if SHA-1 or UTF-8 is unavailable: an 8-hex-digit-or-shorter String hash,
            // with a higher chance of collisions.
            return Integer.toHexString(s.hashCode());
        }
    }
}
