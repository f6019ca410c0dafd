package com.ixviria.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/** Reads the real M-Pesa messages off the phone: fills in details of payments
 * already in the ledger, and adds history that doesn't have a ledger row
 * yet. */
public abstract class Inbox {

    public static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    /**
     * Imports payments found in the SMS inbox.
     * @return number of newly added payments
     */
    public static int importPayments(Context context, long sinceMillis, int mode) {
        // Without SMS permission nothing is imported and the result is 0, for every mode.
        if (!Setup.smsGranted(context)) return 0;
        PaymentStore store = PaymentStore.get(context);
        Set<String> missing = new HashSet<>(store.idsMissingDetails());
        // Mode 0 only fills in details of existing rows, so with nothing missing there is no
        // reason to read the inbox at all.
        if (mode == 0 && missing.isEmpty()) return 0;
        final int[] added = {0};
        // All fills and inserts of one pass share a single transaction; a failure inside is logged
        // below, not thrown.
        store.inTransaction(() -> {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(SMS_INBOX,
                        new String[]{"address", "body", "date"}, "date >= ?",
                        new String[]{Long.toString(sinceMillis)}, "date ASC");
                // Oldest first, so messages are handled in the order the phone received them.
                while (c != null && c.moveToNext()) {
                    String sender = c.getString(0);
                    // Only messages from the M-Pesa sender are read; forged receipts never reach
                    // the ledger from here.
                    if (!MpesaParser.isTrustedSender(sender)) continue;
                    String body = c.getString(1);
                    MpesaParser.Result r = MpesaParser.parse(sender, body);
                    boolean received = r.kind == MpesaParser.Kind.RECEIVED;
                    boolean spent = r.kind == MpesaParser.Kind.SPENT;
                    if (!received && !spent) continue;
                    String id = PaymentProcessor.recordId(r, sender, body);
                    // Only receipts can fill missing details, and each id is filled at most once
                    // because remove takes it out of the set.
                    if (received && missing.remove(id)) {
                        store.fillMissing(id, r);                // the re-read that fixes it
                    } else if (mode == 1 || (mode == 2 && spent)) {
                        long whenMs = c.getLong(2);              // the phone's own clock
                        // insertIfNew returns false for an id already stored, so a re-run does not
                        // double count.
                        if (store.insertIfNew(id, r, sender, whenMs, "import")) added[0]++;
                    }
                }
            } catch (Exception e) {
                Log.w("IxviRia", "inbox import failed: " + e);
            } finally {
                if (c != null) c.close();
            }
        });
        Log.i("IxviRia", "inbox import mode=" + mode
                + " added=" + added[0] + " stillIncomplete=" + missing.size());
        return added[0];
    }

    /** One-time: reads the last 90 days of the inbox for payments whose
     * details are still missing. */
    public static void backfillOnce(Context context) {
        Prefs prefs = new Prefs(context);
        // Without permission the flag stays unset, so a later call after the grant still
        // backfills.
        if (prefs.backfillDone() || !Setup.smsGranted(context)) return;
        new Thread(() -> {
            // Skipped when nothing is incomplete, but the flag is still set, so the backfill never
            // runs again.
            if (!PaymentStore.get(context).idsMissingDetails().isEmpty())
                importPayments(context, System.currentTimeMillis() - 90L * 24 * 3600 * 1000, 0);
            prefs.setBackfillDone();
        }).start();
    }

    /** One-time: pulls the last 90 days of the user's spending messages into
     * the ledger. */
    public static void backfillExpensesOnce(Context context) {
        Prefs prefs = new Prefs(context);
        // Without permission the flag stays unset, so a later call after the grant still
        // backfills.
        if (prefs.expensesBackfilled() || !Setup.smsGranted(context)) return;
        new Thread(() -> {
            importPayments(context, System.currentTimeMillis() - 90L * 24 * 3600 * 1000, 2);
            // Set even when the import failed or added nothing.
            prefs.setExpensesBackfilled();
        }).start();
    }
}
