/*
 * Keeps a local SQLite history of payments in a "payments" table, plus a "personal" table of
 * people whose payments are left out of the sums. One shared helper comes from get(), and the
 * write methods bump a static version counter as they change stored data. Queries share one WHERE
 * clause built from a Filter, keyed on transaction time with receipt time as the fallback, and
 * turn rows into Record objects. Sums are grouped by kind and counted state: a per-row override
 * decides first, and otherwise membership of the row's party key in the personal table.
 */
package com.ixviria.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Local history of payments heard by this phone. */
public final class PaymentStore extends SQLiteOpenHelper {

    /** Bumped on every write that changes stored payments. */
    public static volatile int version;

    /**
     * Reads the counter. It is volatile, so a read on another thread sees the latest value
     * written.
     */
    public static int version() {
        return version;
    }

    /** True when the stored source is a notification. */
    public static boolean fromNotification(String stored) {
        // The constant comes first, so a null source gives false and is treated as SMS by
        // insertIfNew and markSource.
        return "notif".equals(stored);
    }

    /**
     * Created lazily by get(). The constructor is public too, so more helpers can exist than this
     * one.
     */
    public static PaymentStore instance;

    /**
     * Synchronized so that two threads racing here cannot each build a helper. The application
     * context is kept rather than the caller's.
     */
    public static synchronized PaymentStore get(Context ctx) {
        if (instance == null) instance = new PaymentStore(ctx.getApplicationContext());
        return instance;
    }

    public PaymentStore(Context ctx) {
        // Schema version 4. When a stored database has a lower version, onUpgrade runs with that
        // number.
        super(ctx, "ixviria.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the full version-4 layout here and never passes through onUpgrade.
        // This column list must stay in step with the columns added by the upgrade steps.
        db.execSQL("CREATE TABLE payments (" +
                "id TEXT PRIMARY KEY," +
                "kind TEXT NOT NULL," +
                "amount_cents INTEGER NOT NULL DEFAULT 0," +
                "payer TEXT," +
                "sender TEXT," +
                "wallet TEXT," +
                "received_at INTEGER NOT NULL," +
                "source TEXT," +
                "synced INTEGER NOT NULL DEFAULT 0," +
                "tx_code TEXT," +
                "payer_phone TEXT," +
                "balance_cents INTEGER," +
                "tx_time INTEGER," +
                "category TEXT," +
                "account TEXT," +
                "fee_cents INTEGER," +
                "counted INTEGER," +
                "party_key TEXT," +
                "announce TEXT," +
                "via_sms INTEGER," +
                "via_notif INTEGER," +
                "checked INTEGER)");
        // Indexes received_at only. The filters below compare COALESCE(tx_time, received_at).
        db.execSQL("CREATE INDEX idx_payments_time ON payments(received_at)");
        createPersonal(db);
    }

    /** People marked personal, so their payments are not counted. */
    public static void createPersonal(SQLiteDatabase db) {
        // IF NOT EXISTS lets both onCreate and the version-3 upgrade step call this.
        db.execSQL("CREATE TABLE IF NOT EXISTS personal (" +
                "key TEXT PRIMARY KEY, name TEXT, phone TEXT, added_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are not exclusive: a version-1 database runs all three blocks in order, while
        // a version-3 database runs only the last.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE payments ADD COLUMN tx_code TEXT");
            db.execSQL("ALTER TABLE payments ADD COLUMN payer_phone TEXT");
            db.execSQL("ALTER TABLE payments ADD COLUMN balance_cents INTEGER");
            db.execSQL("ALTER TABLE payments ADD COLUMN tx_time INTEGER");
            // For ids prefixed "R:" or "S:", the transaction code is everything after those two
            // characters. substr is 1-based, so "R:ABC" gives "ABC".
            db.execSQL("UPDATE payments SET tx_code = substr(id, 3) "
                    + "WHERE id LIKE 'R:%' OR id LIKE 'S:%'");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE payments ADD COLUMN category TEXT");
            db.execSQL("ALTER TABLE payments ADD COLUMN account TEXT");
            db.execSQL("ALTER TABLE payments ADD COLUMN fee_cents INTEGER");
            db.execSQL("ALTER TABLE payments ADD COLUMN counted INTEGER");
            db.execSQL("ALTER TABLE payments ADD COLUMN party_key TEXT");
            createPersonal(db);
            // Derive the key for what's already here, so marking someone
            // personal can clear older figures too.
            Cursor c = db.rawQuery("SELECT id, payer, payer_phone FROM payments", null);
            // Updating rows while the SELECT cursor is open is done row by row, keyed by id.
            try { while (c.moveToNext()) {
                // partyKey may return null; such rows keep a NULL party_key and can never match
                // the personal table.
                String key = MpesaParser.partyKey(c.getString(1), c.getString(2));
                if (key != null)
                    db.execSQL("UPDATE payments SET party_key = ? WHERE id = ?",
                            new Object[]{ key, c.getString(0) });
            } } finally { c.close(); }
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE payments ADD COLUMN announce TEXT");
            db.execSQL("ALTER TABLE payments ADD COLUMN via_sms INTEGER");
            db.execSQL("ALTER TABLE payments ADD COLUMN via_notif INTEGER");
            db.execSQL("ALTER TABLE payments ADD COLUMN checked INTEGER");
            // Rows stored before this version came in over SMS.
            db.execSQL("UPDATE payments SET via_sms = 1");
        }
    }

    /** Returns true only when this id was not stored before. */
    public boolean insertIfNew(String id, MpesaParser.Result res, String sender,
                               long receivedAt, String source) {
        // The kind is stored by enum name, which the queries compare against 'RECEIVED', 'SPENT'
        // and 'SUSPECT_FAKE'. Fee and balance of -1 and a txTime of 0 mean unknown and leave the
        // column NULL; read() maps NULL back to those values.
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("kind", res.kind.name());
        v.put("amount_cents", res.amountCents);
        v.put("payer", res.payerName);
        v.put("payer_phone", res.payerPhone);
        v.put("sender", sender);
        v.put("wallet", res.wallet);
        v.put("tx_code", res.txCode);
        if (res.out != null) v.put("category", res.out.name());
        if (res.account != null) v.put("account", res.account);
        if (res.feeCents >= 0) v.put("fee_cents", res.feeCents);
        if (res.balanceCents >= 0) v.put("balance_cents", res.balanceCents);
        if (res.txTime > 0) v.put("tx_time", res.txTime);
        v.put("party_key", MpesaParser.partyKey(res.payerName, res.payerPhone));
        v.put("received_at", receivedAt);
        v.put("source", source);
        // Only the flag for this source is set. The other one stays NULL until markSource sets it.
        v.put(fromNotification(source) ? "via_notif" : "via_sms", 1);
        // OR IGNORE: an id already stored is left as it is.
        long rowId = getWritableDatabase()
                .insertWithOnConflict("payments", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        // CONFLICT_IGNORE makes the insert return -1 for an existing id, so a duplicate neither
        // bumps the version nor reports true.
        if (rowId != -1) version++;
        return rowId != -1;
    }

    /** Runs the work in one transaction. */
    public void inTransaction(Runnable work) {
        // If work throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // everything written on this database inside the block.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Records that a payment was also heard from this source. */
    public void markSource(String id, String source) {
        // The column name comes from one of two fixed strings, so only those names are ever
        // concatenated into the SQL. "IS NOT 1" matches both NULL and 0. The version is bumped
        // even when no row changed.
        String col = fromNotification(source) ? "via_notif" : "via_sms";
        getWritableDatabase().execSQL(
                "UPDATE payments SET " + col + " = 1 WHERE id = ? AND " + col + " IS NOT 1",
                new Object[]{ id });
        version++;
    }

    /** Stores how the payment was announced. */
    public void setAnnounce(String id, String mode) {
        // toCheckCount and Filter.toCheck treat the modes 'backup', 'late' and 'missed' as needing
        // a check.
        getWritableDatabase().execSQL(
                "UPDATE payments SET announce = ? WHERE id = ?", new Object[]{ mode, id });
        version++;
    }

    /** Tick it off after the customer shows you their message, or fix it in history. */
    public void setChecked(String id, boolean checked) {
        // Stored as 1 or 0. Queries use "checked IS NOT 1", so a NULL left by an older row also
        // counts as unchecked.
        getWritableDatabase().execSQL(
                "UPDATE payments SET checked = ? WHERE id = ?",
                new Object[]{ checked ? 1 : 0, id });
        version++;
    }

    /** How many have been heard but not checked. */
    public long toCheckCount() {
        // The same condition as Filter.toCheck, counted across all dates.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM payments WHERE (kind = 'RECEIVED' AND announce IN ('backup', 'late', 'missed')) AND checked IS NOT 1", null);
        try { return c.moveToFirst() ? c.getLong(0) : 0; } finally { c.close(); }
    }

    /**
     * One payment row as read by read(). balanceCents and feeCents are -1 and txTime is 0 when the
     * column is NULL.
     */
    public static final class Record {
        public String id, kind, payer, payerPhone, sender, txCode, source, partyKey;
        public String category, account, announce;
        public long amountCents, receivedAt;
        public boolean personal, viaSms, viaNotif, checked;
        public long feeCents = -1, balanceCents = -1, txTime;
        public boolean counted;

        /**
         * Only received payments are checked; the announce mode test is delegated to
         * AnnounceRoute.
         */
        public boolean needsCheck() {
            return "RECEIVED".equals(kind) && AnnounceRoute.needsCheck(announce) && !checked;
        }
        /**
         * True when the payment was heard both by SMS and by notification.
         */
        public boolean doubleChecked() { return viaSms && viaNotif; }
        public boolean fake() { return "SUSPECT_FAKE".equals(kind); }
        public boolean spent() { return "SPENT".equals(kind); }
        /** Transaction time when known, otherwise when it was received. */
        public long when() { return txTime > 0 ? txTime : receivedAt; }
    }

    /** Received and spent sums, split into counted and skipped. */
    public static final class Totals {
        /**
         * The in* fields come from RECEIVED rows and the out* fields from SPENT rows. The Skip
         * fields hold rows whose counted value is 0. Fees are summed only for counted spent rows.
         */
        public long inCount, inCents, inSkipCount, inSkipCents;
        public long outCount, outCents, outFeeCents, outSkipCount, outSkipCents;
    }

    /**
     * A non-null per-row override wins; otherwise a party_key in the personal table gives 0, and
     * anything else gives 1. A NULL party_key never matches the IN test, so such a row falls to 1.
     * Example: with counted NULL and key "k" listed as personal, the result is 0; after setCounted
     * stores 1, the result is 1.
     */
    private static final String COUNTED =
            "(CASE WHEN counted IS NOT NULL THEN counted "
            + "WHEN (party_key IN (SELECT key FROM personal)) THEN 0 ELSE 1 END)";

    /** Sums per kind and counted state for the filter. */
    public Totals totals(Filter filter) {
        // where() fills args while the SQL string is built, and Java evaluates that before
        // args.toArray in the next argument, so the placeholders and values line up.
        List<String> args = new ArrayList<>();
        Totals t = new Totals();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT kind, " + COUNTED + " AS c, COUNT(*), "
                        + "COALESCE(SUM(amount_cents), 0), "
                        + "COALESCE(SUM(fee_cents), 0) FROM payments WHERE "
                        + where(filter, args) + " GROUP BY kind, c",
                args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                // The grouped counted value is either 0 or 1, from the CASE.
                add(t, c.getString(0), c.getInt(1) == 1,
                        c.getLong(2), c.getLong(3), c.getLong(4));
            }
        } finally {
            c.close();
        }
        return t;
    }

    /** Totals per local day, keyed yyyy-MM-dd. */
    public Map<String, Totals> dayTotals(Filter filter) {
        List<String> args = new ArrayList<>();
        Map<String, Totals> days = new HashMap<>();
        // Times are stored in milliseconds and strftime wants seconds, hence the division; for
        // example 1700000000000 becomes 1700000000 before conversion to a local date. Days with no
        // rows are absent from the map.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT strftime('%Y-%m-%d', COALESCE(tx_time, received_at) / 1000, "
                        + "'unixepoch', 'localtime') AS d, kind, " + COUNTED + " AS c, COUNT(*), "
                        + "COALESCE(SUM(amount_cents), 0), "
                        + "COALESCE(SUM(fee_cents), 0) FROM payments WHERE "
                        + where(filter, args) + " GROUP BY d, kind, c",
                args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                // The first group seen for a day creates its Totals; later groups for the same day
                // add into it.
                Totals t = days.get(c.getString(0));
                if (t == null) {
                    t = new Totals();
                    days.put(c.getString(0), t);
                }
                add(t, c.getString(1), c.getInt(2) == 1,
                        c.getLong(3), c.getLong(4), c.getLong(5));
            }
        } finally {
            c.close();
        }
        return days;
    }

    /** Route one aggregated group into the right totals. */
    public static void add(Totals t, String kind, boolean counted,
                           long n, long cents, long fee) {
        // Each call adds one grouped result, so a kind split into counted and uncounted groups
        // lands in both halves.
        if ("RECEIVED".equals(kind)) {
            if (counted) { t.inCount += n; t.inCents += cents; }
            else { t.inSkipCount += n; t.inSkipCents += cents; }
        } else if ("SPENT".equals(kind)) {
            if (counted) {
                t.outCount += n; t.outCents += cents; t.outFeeCents += fee;
            } else { t.outSkipCount += n; t.outSkipCents += cents; }
        }
        // SUSPECT_FAKE rows are not added.
    }

    /** The today tile's reading: [inCount, inCents, skippedCount, skippedCents]. */
    public long[] todayStats() {
        // Runs from local midnight up to Long.MAX_VALUE, so entries dated later than now are
        // included. Type 0 also selects SUSPECT_FAKE rows, but add drops them.
        Filter f = new Filter();
        f.from = startOfToday();
        Totals t = totals(f);
        return new long[]{ t.inCount, t.inCents, t.inSkipCount, t.inSkipCents };
    }

    /** What's shown when there's no search or date filter. */
    public List<Record> recent(int limit) {
        // The default Filter covers all time and type 0, which means received and suspect-fake
        // rows. A null cursorId gives the first page.
        return list(new Filter(), 0, null, limit);
    }

    /** Date range, kind, search text and to-check filter. */
    public static final class Filter {
        /**
         * Epoch milliseconds: from is inclusive and to is exclusive. Both are written into the SQL
         * as numbers rather than bound.
         */
        public long from = 0, to = Long.MAX_VALUE;
        public String search;
        /** 0 = received, 1 = spent, anything else = both. */
        public int type = 0;
        /** Only what's been heard but not confirmed. */
        public boolean toCheck = false;
    }

    /** WHERE clause and arguments, shared by list(), totals() and dayTotals(). */
    public static String where(Filter f, List<String> args) {
        // Only the search text is bound through args. Everything else is built from numbers and
        // fixed strings.
        StringBuilder sql = new StringBuilder();
        sql.append("COALESCE(tx_time, received_at)").append(" >= ").append(f.from)
                .append(" AND ").append("COALESCE(tx_time, received_at)").append(" < ").append(f.to);
        // Suspect fakes are listed with received payments, so they appear in lists even though the
        // totals drop them.
        if (f.type == 0) sql.append(" AND kind IN ('RECEIVED', 'SUSPECT_FAKE')");
        else if (f.type == 1) sql.append(" AND kind = 'SPENT'");
        else sql.append(" AND kind IN ('RECEIVED', 'SUSPECT_FAKE', 'SPENT')");
        // Mirrors toCheckCount's condition, so this list and that count agree.
        if (f.toCheck) sql.append(" AND ").append("(kind = 'RECEIVED' AND announce IN ('backup', 'late', 'missed') AND checked IS NOT 1)");

        // Removes % and _ so typed text cannot act as LIKE wildcards, then trims it; "50%_off "
        // becomes "50off". Text made only of those characters adds no condition.
        String q = f.search == null ? "" : f.search.replace("%", "").replace("_", "").trim();
        if (!q.isEmpty()) {
            // Adds four placeholders, one per column. The loop below adds four matching copies
            // wrapped in % for a substring match.
            sql.append(" AND (payer LIKE ? OR payer_phone LIKE ?"
                    + " OR tx_code LIKE ? OR account LIKE ?)");
            for (int i = 0; i < 4; i++) args.add("%" + q + "%");
        }
        return sql.toString();
    }

    /** A page after everything occurring before (when(), id). cursorId null = first page. */
    public List<Record> list(Filter f, long cursorAt, String cursorId, int limit) {
        // Search arguments go into args first, then the cursor id, matching the order of
        // placeholders in the final SQL.
        List<String> args = new ArrayList<>();
        String where = where(f, args);

        // Compound keyset: occurrences can tie on the timestamp, so the id breaks
        // the tie. DESC on both, matching the ORDER BY below.
        String keyset = "";
        // Pass the last row's when() and id. Example: with cursorAt 1000 and cursorId "R:B", the
        // next page holds rows before 1000, plus rows at exactly 1000 whose id sorts below "R:B".
        // when() matches the COALESCE because txTime is stored only when positive.
        if (cursorId != null) {
            keyset = " AND (" + "COALESCE(tx_time, received_at)" + " < " + cursorAt
                    + " OR (" + "COALESCE(tx_time, received_at)" + " = " + cursorAt + " AND id < ?))";
            args.add(cursorId);
        }

        List<Record> out = new ArrayList<>();
        // The column order must match the indexes used by read(). Index 15 is the COUNTED
        // expression, and index 16 is the raw personal-membership test.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, kind, amount_cents, payer, payer_phone, sender, tx_code, "
                        + "balance_cents, tx_time, received_at, source, category, account, "
                        + "fee_cents, party_key, " + COUNTED + ", "
                        + "(party_key IN (SELECT key FROM personal)), announce, "
                        + "via_sms, via_notif, checked "
                        + "FROM payments WHERE " + where + keyset + " ORDER BY "
                        + "COALESCE(tx_time, received_at)" + " DESC, id DESC LIMIT " + limit,
                args.toArray(new String[0]));
        try {
            while (c.moveToNext()) out.add(read(c));
        } finally {
            c.close();
        }
        return out;
    }

    /** Midnight today. */
    public static long startOfToday() {
        // Midnight in the device's default time zone.
        return startOfDay(System.currentTimeMillis());
    }

    /** Midnight on the given moment's day. */
    public static long startOfDay(long ms) {
        // Calendar.getInstance uses the default zone and locale, so "midnight" follows the phone's
        // local time, as the localtime day keys in dayTotals do.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Midnight of the day n days along, from any moment that day. */
    public static long addDays(long ms, int days) {
        // Starts from midnight so the result is always a midnight. Calendar handles month lengths
        // and clock changes; a days value of -1 gives the previous day's midnight.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(ms));
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /**
     * Expects the column order of the SELECT in list() and get().
     */
    public static Record read(Cursor c) {
        Record r = new Record();
        r.id = c.getString(0);
        r.kind = c.getString(1);
        r.amountCents = c.getLong(2);
        r.payer = c.getString(3);
        r.payerPhone = c.getString(4);
        r.sender = c.getString(5);
        r.txCode = c.getString(6);
        // NULL becomes -1 here, and txTime becomes 0 on the next line, the same "unknown" markers
        // that insertIfNew skips when writing.
        r.balanceCents = c.isNull(7) ? -1 : c.getLong(7);
        r.txTime = c.isNull(8) ? 0 : c.getLong(8);
        r.receivedAt = c.getLong(9);
        r.source = c.getString(10);
        r.category = c.getString(11);
        r.account = c.getString(12);
        r.feeCents = c.isNull(13) ? -1 : c.getLong(13);
        r.partyKey = c.getString(14);
        // Resolved against the mapping at read time, so marking someone
        // personal clears the figures already on screen.
        r.counted = !r.fake() && c.getInt(15) == 1;
        // A NULL party_key makes the IN test NULL, which getInt reads as 0, so such a row is not
        // personal.
        r.personal = c.getInt(16) == 1;
        r.announce = c.getString(17);
        r.viaSms = c.getInt(18) == 1;
        r.viaNotif = c.getInt(19) == 1;
        r.checked = c.getInt(20) == 1;
        return r;
    }

    // --- The personal list --------------------------------------------------

    public static final class Person {
        /**
         * One entry of the personal table; key matches payments.party_key.
         */
        public String key, name, phone;
    }

    /** Adds or replaces the person and resets per-row overrides for their payments. */
    public void markPersonal(String key, String name, String phone) {
        // With no key there is nothing to match rows by, so nothing is stored and the version
        // stays the same.
        if (key == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("name", name);
        v.put("phone", phone);
        v.put("added_at", System.currentTimeMillis());
        // CONFLICT_REPLACE overwrites the name, phone and added_at of an existing key instead of
        // failing.
        db.insertWithOnConflict("personal", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        // Clear per-row overrides so the rows follow the personal list again.
        db.execSQL("UPDATE payments SET counted = NULL WHERE party_key = ?",
                new Object[]{ key });
        version++;
    }

    /**
     * Deleting the entry and clearing the overrides puts this person's rows back to counted,
     * unless setCounted later forces them.
     */
    public void unmarkPersonal(String key) {
        if (key == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("personal", "key = ?", new String[]{ key });
        db.execSQL("UPDATE payments SET counted = NULL WHERE party_key = ?",
                new Object[]{ key });
        version++;
    }

    /** All personal entries, sorted by name. */
    public List<Person> personalList() {
        // NOCASE sorts names without regard to letter case.
        List<Person> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT key, name, phone FROM personal ORDER BY name COLLATE NOCASE", null);
        try {
            while (c.moveToNext()) {
                Person p = new Person();
                p.key = c.getString(0);
                p.name = c.getString(1);
                p.phone = c.getString(2);
                out.add(p);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** Fills columns that are still empty from a newer parse. */
    public void fillMissing(String id, MpesaParser.Result res) {
        // COALESCE keeps any value already stored, so only NULL columns take the new value.
        // Unknown values are passed as null and leave those columns NULL. The version is bumped
        // even if nothing changed.
        getWritableDatabase().execSQL(
                "UPDATE payments SET payer = COALESCE(payer, ?), "
                        + "payer_phone = COALESCE(payer_phone, ?), "
                        + "tx_code = COALESCE(tx_code, ?), "
                        + "balance_cents = COALESCE(balance_cents, ?), "
                        + "fee_cents = COALESCE(fee_cents, ?), "
                        + "tx_time = COALESCE(tx_time, ?), "
                        + "party_key = COALESCE(party_key, ?) "
                        + "WHERE id = ?",
                new Object[]{ res.payerName, res.payerPhone, res.txCode,
                        res.balanceCents >= 0 ? Long.valueOf(res.balanceCents) : null,
                        res.feeCents >= 0 ? Long.valueOf(res.feeCents) : null,
                        res.txTime > 0 ? Long.valueOf(res.txTime) : null,
                        MpesaParser.partyKey(res.payerName, res.payerPhone), id });
        version++;
    }

    /** Received rows still missing balance or time. */
    public List<String> idsMissingDetails() {
        // Lists ids only; a caller can re-parse each one and pass the result to fillMissing.
        List<String> ids = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM payments WHERE kind='RECEIVED' "
                        + "AND (balance_cents IS NULL OR tx_time IS NULL)", null);
        try {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            c.close();
        }
        return ids;
    }

    /** Back to following the mapping when it already gives this answer, or forced for one row. */
    public void setCounted(String id, boolean yes, boolean personal) {
        // With no override, a row is counted exactly when it is not personal. If the wanted answer
        // matches that, NULL is stored so the row follows the list again; otherwise it is forced.
        // Examples: personal and not wanted gives NULL; personal and wanted gives 1; not personal
        // and not wanted gives 0.
        Integer v = yes == !personal ? null : (yes ? 1 : 0);
        getWritableDatabase().execSQL("UPDATE payments SET counted = ? WHERE id = ?",
                new Object[]{ v, id });
        version++;
    }

    /** One payment by id, or null. */
    public Record get(String id) {
        // An instance overload beside the static get(Context). It selects the same columns as
        // list(), so read() can decode the row.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, kind, amount_cents, payer, payer_phone, sender, tx_code, "
                        + "balance_cents, tx_time, received_at, source, category, account, "
                        + "fee_cents, party_key, " + COUNTED + ", "
                        + "(party_key IN (SELECT key FROM personal)), announce, "
                        + "via_sms, via_notif, checked "
                        + "FROM payments WHERE id = ?", new String[]{ id });
        try {
            return c.moveToFirst() ? read(c) : null;
        } finally {
            c.close();
        }
    }
}
