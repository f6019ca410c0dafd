package com.ixviria.app;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure text parsing - no Android stuff here, so it is easy to beat up
 *  with unit tests using real messages. Also holds one identity helper
 *  (partyKey). */
public abstract class MpesaParser {

    public enum Kind { RECEIVED, SUSPECT_FAKE, SPENT, IGNORED }

    /** Where spent money went. */
    public enum Out { PAID, SENT, PAYBILL, WITHDRAW, AIRTIME }

    public static final class Result {
        public Kind kind = Kind.IGNORED;
        public Out out;                  // only set when kind == SPENT
        /**
         * For example, Ksh1,500.50 is stored as 150050.
         */
        public long amountCents;        // KES x 100
        public String payerName;        // Title Case, or null
        public String payerPhone;       // as it appeared in the text, or null
        public String txCode;           // e.g. "PQR1234ABC"
        public long txTime;             // transaction date+time from WITHIN the
                                        // text, epoch ms - 0 if the message had
                                        // none
        public long feeCents = -1;      // transaction cost, if the message had it
        public long balanceCents = -1;  // balance after, if the message had it
        public String account;          // paybill account number / withdraw agent
        public String wallet = "MPESA"; // whose books
        /** The amount as speech should SAY it - "1500" as such. M-Pesa writes
         *  whole amounts thousand-separated and speech software may read that
         *  separator as a decimal point. Displays still show the real comma
         *  format. */
        public String amountSpoken;
    }

    // "Ksh500.00 paid to NAME on ..." - a buy-goods purchase.
    public static final Pattern PAID = Pattern.compile(
            "Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+paid\\s+to\\s+(.+?)"
                    + "(?=\\s+on\\s+\\d|\\.\\s|\\.$|\\s+New\\b|$)", Pattern.CASE_INSENSITIVE);

    // Paybill: "Ksh500.00 sent to SHOP NAME for account 1234567." - kept
    // SEPARATE from SENT so the account is never folded into the name.
    public static final Pattern PAYBILL = Pattern.compile(
            "Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+sent\\s+to\\s+(.+?)\\s+for\\s+account\\s+(\\S+?)\\.?"
                    + "(?=\\s+on\\s+\\d|\\s+New\\b|$)", Pattern.CASE_INSENSITIVE);

    /**
     * An optional phone after the name goes in group 3; the name match is lazy, so the phone is
     * not swallowed.
     */
    public static final Pattern SENT = Pattern.compile(
            "Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+sent\\s+to\\s+(.+?)"
                    + "(?:\\s+((?:\\+?254|0)[0-9*]{5,}))?(?=\\s+on\\s+\\d|\\.\\s|\\.$|\\s+New\\b|$)",
            Pattern.CASE_INSENSITIVE);

    // "Withdraw Ksh17,000.00 from 12345 - AGENT NAME..."  Agent number,
    // then the agent's name.
    public static final Pattern WITHDRAW = Pattern.compile(
            "Withdraw\\s*Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+from\\s+"
                    + "(?:(\\d+)\\s*-\\s*)?(.+?)(?=\\s+New\\b|\\.\\s|\\.$|$)",
            Pattern.CASE_INSENSITIVE);

    public static final Pattern AIRTIME = Pattern.compile(
            "You\\s+bought\\s+Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+of\\s+airtime"
                    + "(?:\\s+for\\s+((?:\\+?254|0)[0-9*]{5,}))?", Pattern.CASE_INSENSITIVE);

    public static final Pattern FEE = Pattern.compile(
            "Transaction\\s+cost,?\\s*Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
            Pattern.CASE_INSENSITIVE);

    // The 8-12 character transaction code leading a "... Confirmed" message.
    public static final Pattern TX_CODE =
            Pattern.compile("^\\s*([A-Z0-9]{8,12})\\s+Confirmed", Pattern.CASE_INSENSITIVE);

    // Person-to-person: "You have received Ksh200.00 from NAME PHONE on ...".
    public static final Pattern P2P = Pattern.compile(
            "You have received\\s+Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+from\\s+(.+?)"
                    + "(?:\\s+((?:\\+?254|0)[0-9*]{5,}))?(?=\\s+on\\s+\\d|\\.\\s|\\.$|\\s+New\\b|$)",
            Pattern.CASE_INSENSITIVE);

    // Till: "Ksh50.00 has been received from NAME on ..." - a phone may come
    // before or after the name; it is kept as the payer phone.
    public static final Pattern TILL = Pattern.compile(
            "Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+(?:has been\\s+)?received\\s+from\\s+"
                    + "(?:((?:\\+?254|0)[0-9*]{5,})\\s+)?(.+?)"
                    + "(?:\\s+((?:\\+?254|0)[0-9*]{5,}))?(?=\\s+on\\s+\\d|\\.\\s|\\.$|\\s+New\\b|$)",
            Pattern.CASE_INSENSITIVE);

    // The balance clause - "Your Account balance is Ksh 12,420.00" or
    // "...balance was Ksh23,030.00".
    public static final Pattern BALANCE = Pattern.compile(
            "balance\\s+(?:is|was)\\s*:?\\s*Ksh\\s?([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
            Pattern.CASE_INSENSITIVE);

    // Transaction date and time, as Safaricom writes them inside the message:
    // "on 7/9/18 at 3:27 PM".
    public static final Pattern WHEN = Pattern.compile(
            "\\bon\\s+(\\d{1,2})/(\\d{1,2})/(\\d{2,4})\\s+at\\s+(\\d{1,2}):(\\d{2})\\s*([AP]M)?",
            Pattern.CASE_INSENSITIVE);

    public static final Pattern PHONE_TOKEN = Pattern.compile("\\s*(?:\\+?254|0)[0-9*]{5,}\\s*");

    public static boolean isTrustedSender(String address) {
        if (address == null) return false;
        // Letters and digits are compared after case folding, so "M-PESA" and "mpesa" both count.
        return address.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "").equals("MPESA");
    }

    public static Result parse(String sender, String message) {
        Result r = new Result();
        if (message == null) return r;
        // Collapsing whitespace lets the single-space patterns match messages split across lines.
        String text = message.replace('\n', ' ').replaceAll("\\s+", " ").trim();

        Matcher m = P2P.matcher(text);
        boolean tillForm = false;
        boolean match = m.find();
        // The receipt form is tried first; tillForm records which group layout to read.
        if (!match) { m = TILL.matcher(text); match = m.find(); tillForm = true; }

        boolean trusted = isTrustedSender(sender);
        if (trusted) {
            if (!match) {
                // A trusted message that is not a receipt may still be spending.
                return parseOutgoing(text, r);
            }
            r.kind = Kind.RECEIVED;
        } else {
            // A receipt from any other sender is a forged M-Pesa notification:
            // either it matches a receipt form, or it carries the receipt
            // words "confirmed", "ksh" and "received". Anything else is
            // ignored.
            String low = text.toLowerCase(Locale.ROOT);
            // An untrusted message is flagged when all three words are present, even if no form
            // matches.
            boolean forged = low.contains("confirmed") && low.contains("ksh") && low.contains("received");
            if (!match && !forged) return r;
            r.kind = Kind.SUSPECT_FAKE;
        }

        Matcher tx = TX_CODE.matcher(text);
        if (tx.find()) r.txCode = tx.group(1).toUpperCase(Locale.ROOT);

        // A forged message matched only by its words keeps amount 0 and no payer.
        if (match) {
            r.amountCents = cents(m.group(1));
            r.amountSpoken = spokenAmount(r.amountCents);
            if (tillForm) {
                r.payerName = cleanName(m.group(3));
                r.payerPhone = m.group(2) != null ? m.group(2) : m.group(4);
            } else {
                r.payerName = cleanName(m.group(2));
                r.payerPhone = m.group(3);
            }
        }

        Matcher b = BALANCE.matcher(text);
        if (b.find()) r.balanceCents = cents(b.group(1));
        Matcher w = WHEN.matcher(text);
        if (w.find()) r.txTime = toMillis(w);
        return r;
    }

    /** Outgoing money, tried as PAYBILL, SENT, PAID, WITHDRAW, AIRTIME in
     *  that order. */
    public static Result parseOutgoing(String text, Result r) {
        // PAYBILL must come before SENT: both start with "sent to", and SENT would also match a
        // paybill.
        Matcher m = PAYBILL.matcher(text);
        if (m.find()) {
            r.out = Out.PAYBILL;
            r.payerName = cleanCounterparty(m.group(2));   // group 2 is the shop
            r.account = m.group(3);                        // never folded into the name
        } else if ((m = SENT.matcher(text)).find()) {
            r.out = Out.SENT;
            r.payerName = cleanName(m.group(2));
            r.payerPhone = m.group(3);
        } else if ((m = PAID.matcher(text)).find()) {
            r.out = Out.PAID;
            r.payerName = cleanCounterparty(m.group(2));
        } else if ((m = WITHDRAW.matcher(text)).find()) {
            r.out = Out.WITHDRAW;
            r.account = m.group(2);
            r.payerName = cleanCounterparty(m.group(3));
        } else if ((m = AIRTIME.matcher(text)).find()) {
            r.out = Out.AIRTIME;
            r.payerPhone = m.group(2);      // nullable, like SENT's
        } else {
            return r;
        }
        r.kind = Kind.SPENT;
        // Every branch above set m to a matcher whose group 1 is the amount.
        r.amountCents = cents(m.group(1));
        r.amountSpoken = spokenAmount(r.amountCents);
        Matcher tx = TX_CODE.matcher(text);
        if (tx.find()) r.txCode = tx.group(1).toUpperCase(Locale.ROOT);
        Matcher f = FEE.matcher(text);
        if (f.find()) r.feeCents = cents(f.group(1));
        Matcher b = BALANCE.matcher(text);
        if (b.find()) r.balanceCents = cents(b.group(1));
        Matcher w = WHEN.matcher(text);
        if (w.find()) r.txTime = toMillis(w);
        return r;
    }

    /** Canonical party identity: same digits whether written as
     *  0725123456 or +254725123456, PLUS the normalised name - because
     *  two different people can share one phone line (business
     *  landlines do) and must stay two. */
    public static String partyKey(String name, String phone) {
        if (name == null && phone == null) return null;
        // Punctuation runs become single spaces, so "J. DOE" and "J DOE" give the same key.
        String nm = name == null ? "" : name.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        String tel = phone == null ? "" : phone.replaceAll("[^0-9*]", "");
        // For example, 254725123456 and +254725123456 both become 0725123456.
        if (tel.startsWith("254")) tel = "0" + tel.substring(3);
        // Name and phone stay in one key, so one line shared by two names gives two keys.
        return nm + "|" + tel;
    }

    /** A counterparty as Safaricom wrote it, with an embedded phone and
     *  trailing full stops stripped and the length capped at 48. A name in
     *  mixed case is kept exactly as written; an all-caps name has its
     *  purely alphabetic words title-cased. */
    public static String cleanCounterparty(String raw) {
        if (raw == null) return null;
        String s = PHONE_TOKEN.matcher(raw).replaceAll(" ").replaceAll("\\s+", " ").trim();
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1).trim(); // sentence end, never the name
        if (s.isEmpty()) return null;
        // Cut at 48 characters, then trimmed, so a word may end mid-way.
        if (s.length() > 48) s = s.substring(0, 48).trim();
        // Any lowercase letter means mixed case, and the text is returned as written.
        if (!s.equals(s.toUpperCase(Locale.ROOT))) return s;
        // An all-caps name is Safaricom's shout, not the shop's declared
        // spelling, so it is lowered.
        StringBuilder b = new StringBuilder();
        for (String w : s.split(" ")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            // words with anything but letters in them keep their capitals
            b.append(w.matches("\\p{L}+")
                    ? w.substring(0, 1) + w.substring(1).toLowerCase(Locale.ROOT) : w);
        }
        return b.toString();
    }

    /** Tidies a name Safaricom typed in ALL-CAPS: phone numbers and stray
     *  symbols dropped, at most three words, each title-cased. */
    public static String cleanName(String raw) {
        if (raw == null) return null;
        // Only letters, digits, apostrophes, full stops, hyphens and spaces survive.
        String s = PHONE_TOKEN.matcher(raw).replaceAll(" ").replaceAll("[^\\p{L}\\p{N}' .-]", " ").replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return null;
        String[] words = s.split(" ");
        StringBuilder out = new StringBuilder();
        int taken = 0;
        for (String w : words) {
            // Words after the third are dropped, so long names lose their end.
            if (w.isEmpty() || taken == 3) continue;
            if (out.length() > 0) out.append(' ');
            // Every word is title-cased, including ones with digits or hyphens.
            out.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1).toLowerCase(Locale.ROOT));
            taken++;
        }
        return out.toString();
    }

    public static long cents(String whole) {
        // Commas are removed before parsing; for example, "17,000.5" becomes 1700050. Text that is
        // not a number throws.
        return new BigDecimal(whole.replace(",", "")).movePointRight(2).longValue();
    }

    /** The spoken form of an amount, as plain digits - no thousands
     *  separator for speech software to misread. */
    public static String spokenAmount(long cents) {
        long whole = cents / 100, frac = cents % 100;
        if (frac == 0) return Long.toString(whole);
        // For example, 150005 gives "1500.05" and 150000 gives "1500".
        return whole + "." + (frac < 10 ? "0" + frac : Long.toString(frac));
    }

    /** The instant M-Pesa WROTE into the message, read in the phone's time
     *  zone. 0 if the date or time in the text cannot be believed. */
    public static long toMillis(Matcher w) {
        try {
            int day = Integer.parseInt(w.group(1)), month = Integer.parseInt(w.group(2));
            int year = Integer.parseInt(w.group(3));
            // A two-digit year is taken as 20xx.
            if (year < 100) year += 2000;           // "18" means 2018, not year 18
            int hour = Integer.parseInt(w.group(4)), min = Integer.parseInt(w.group(5));
            String ap = w.group(6);
            if (ap != null) {
                String a = ap.toUpperCase(Locale.ROOT);
                // 12 AM becomes hour 0 and 12 PM stays 12; other PM hours gain 12.
                if (hour == 12) hour = a.equals("PM") ? 12 : 0;
                else if (a.equals("PM")) hour += 12;
            }
            // Day 31 passes for every month; the calendar then rolls it into the next month.
            if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || min > 59) return 0;
            Calendar c = Calendar.getInstance();
            // Clearing first keeps seconds and milliseconds from the current time out of the
            // result.
            c.clear();
            c.set(year, month - 1, day, hour, min, 0);
            return c.getTimeInMillis();
        } catch (RuntimeException e) { return 0; }
    }
}
