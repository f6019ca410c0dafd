package com.ixviria.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads/writes the session and preferences. */
public final class Prefs {

    /**
     * Every getter and setter below goes through this one file. apply() writes to disk in the
     * background, but reads in this process see the new value at once.
     */
    public final SharedPreferences sp;

    public Prefs(Context c) {
        Context app = c.getApplicationContext();
        // The application context keeps this object from holding on to an Activity. The passed
        // context is used only when getApplicationContext() returns null.
        this.sp = (app != null ? app : c)
                .getSharedPreferences("ixviria", Context.MODE_PRIVATE);
    }

    // ---- Session ----

    public void saveSession(String account, String accountName, long expiry, String token) {
        // The session keys are written in one edit so they land together. Expiry is compared with
        // System.currentTimeMillis(), so it is in epoch milliseconds.
        sp.edit()
                .putString("acct", account)
                .putString("acct_name", accountName)
                .putLong("acct_exp", expiry)
                .putString("token", token)
                .apply();
    }

    public void clearSession() {
        // The cached speaker list goes with the session, so the next account never sees the
        // previous account's speakers. Password overrides, language, templates and other settings
        // are kept.
        sp.edit().remove("acct").remove("acct_name")
                .remove("acct_exp").remove("token")
                .remove("speakers").remove("speakers_at").apply();
    }

    public String token() {
        return sp.getString("token", null);
    }

    /** Forgets the token while keeping the rest of the session. */
    public void dropToken() {
        sp.edit().remove("token").apply();
    }

    public String account() {
        return sp.getString("acct", null);
    }

    public String accountName() {
        return sp.getString("acct_name", "");
    }

    public long accountExpiry() {
        // The default of 0 is never later than the current time, so sessionValid() is false when
        // no expiry was stored.
        return sp.getLong("acct_exp", 0);
    }

    public boolean sessionValid() {
        // Both conditions are needed. An account saved with an expiry already in the past counts
        // as no session, and so does an expiry with no account.
        return account() != null && System.currentTimeMillis() < accountExpiry();
    }

    // ----------------- password-change local override -----------------

    /** A password stored on this phone for the given account, or null. */
    public String passwordOverride(String account) {
        // The key is "pw_" plus the account, so each account has its own entry. A null account
        // builds the key "pw_null".
        return sp.getString("pw_" + account, null);
    }

    public void setPasswordOverride(String account, String password) {
        sp.edit().putString("pw_" + account, password).apply();
    }

    // ----------------- speakers -----------------

    public String speakersJson() {
        return sp.getString("speakers", "[]");
    }

    /** When the cached list in speakersJson was saved — 0 means never. */
    public long speakersAt() {
        return sp.getLong("speakers_at", 0);
    }

    public void setSpeakers(String json) {
        sp.edit().putString("speakers", json)
                .putLong("speakers_at", System.currentTimeMillis()).apply();
    }

    /** True when the cached speaker list holds at least one entry with an "sn" field. */
    public boolean hasSpeaker() {
        String json = speakersJson();
        // A length over 2 rules out the empty default "[]". The check is a plain text search for
        // the quoted key sn, not a JSON parse.
        return json.length() > 2 && json.contains("\"sn\"");
    }

    // ----------------- announce destination -----------------

    /** Where a payment is said aloud: "phone", "speaker" or "both". */
    public String announceMode() {
        String stored = sp.getString("announce_mode", null);
        // The older boolean is read only until announce_mode has been written once.
        if (stored == null) {
            // No mode stored yet: fall back to the legacy "phone_also" switch.
            return sp.getBoolean("phone_also", false)
                    ? "both" : "speaker";
        }
        // Stored values also go through AnnounceRoute.mode, the same call used on write.
        return AnnounceRoute.mode(stored);
    }

    public void setAnnounceMode(String mode) {
        // phone_also is removed in the same edit, so once a mode is chosen the legacy switch can
        // never be read again.
        sp.edit().putString("announce_mode", AnnounceRoute.mode(mode))
                .remove("phone_also").apply();
    }

    /** Stores the outcome of the latest forward and when it happened. */
    public void setLastForward(String result) {
        sp.edit().putString("fwd_last", result)
                .putLong("fwd_at", System.currentTimeMillis()).apply();
    }

    // ----------------- interface language -----------------

    /** "" follows the phone's own language. */
    public String uiLanguage() {
        return sp.getString("ui_lang", "");
    }

    public void setUiLanguage(String code) {
        sp.edit().putString("ui_lang", code).apply();
    }

    // ----------------- announcement language -----------------

    /** The announcement language; null while unset. */
    public String language() {
        return sp.getString("lang", null);
    }

    /** Never null: falls back to English when no language is set. */
    public String languageOrDefault() {
        String l = language();
        // A stored empty string is returned as it is; only a missing value becomes "en".
        return l == null ? "en" : l;
    }

    public void setLanguage(String lang) {
        sp.edit().putString("lang", lang).apply();
    }

    // ----------------- editable templates -----------------

    /** The sentence spoken for an event, or the bundled default when unset. */
    public String template(String event) {
        // An unset event falls back to the bundled default. A stored empty string is returned as
        // empty and does not use the default.
        return sp.getString("tpl_" + event, Templates.defaultFor(event));
    }

    public void setTemplate(String event, String value) {
        sp.edit().putString("tpl_" + event, value).apply();
    }

    // ----------------- speech speed -----------------

    /** 1.0f is the voice's natural pace. */
    public float speechRate() {
        return sp.getFloat("rate", 1.0f);
    }

    public void setSpeechRate(float rate) {
        sp.edit().putFloat("rate", rate).apply();
    }

    public boolean voiceFallback() {
        return sp.getBoolean("voice_fallback", false);
    }

    public void setVoiceFallback(boolean on) {
        sp.edit().putBoolean("voice_fallback", on).apply();
    }

    public boolean showBalance() {
        return sp.getBoolean("show_balance", false);
    }

    public void setShowBalance(boolean show) {
        sp.edit().putBoolean("show_balance", show).apply();
    }

    /** Whether the one-time backfill of received payments has run. */
    public boolean backfillDone() {
        // The version is part of the key name, so renaming it makes the backfill run again on
        // every install.
        return sp.getBoolean("backfill_v2", false);
    }

    public void setBackfillDone() {
        sp.edit().putBoolean("backfill_v2", true).apply();
    }

    /** Whether the one-time backfill of expenses has run. */
    public boolean expensesBackfilled() {
        // This uses a separate key from backfill_v2, so the two backfills are tracked on their
        // own.
        return sp.getBoolean("backfill_out_v3", false);
    }

    public void setExpensesBackfilled() {
        sp.edit().putBoolean("backfill_out_v3", true).apply();
    }

    // ----------------- auto-start guide -----------------

    public boolean autostartVisited() {
        return sp.getBoolean("autostart_seen", false);
    }

    public void setAutostartVisited() {
        sp.edit().putBoolean("autostart_seen", true).apply();
    }

    // ----------------- "is the app running?" check -----------------

    public long aliveAt() {
        return sp.getLong("alive_at", 0);
    }

    public void setAliveAt(long ms) {
        sp.edit().putLong("alive_at", ms).apply();
    }

    // ----------------- missed counter -----------------

    public int missedCount() {
        return sp.getInt("missed_n", 0);
    }

    public long missedLastAt() {
        return sp.getLong("missed_last", 0);
    }

    public void addMissed(int events, long lastAt) {
        // The count adds up across calls; for example 2 then 3 gives 5. The timestamp keeps the
        // latest value and never moves backwards.
        sp.edit().putInt("missed_n", missedCount() + events)
                .putLong("missed_last", Math.max(missedLastAt(), lastAt))
                .apply();
    }

    public void clearMissed() {
        // Both keys are removed, so the getters return their defaults of 0.
        sp.edit().remove("missed_n").remove("missed_last").apply();
    }

    // ----------------- in-app updates -----------------

    /** Last time updates were checked — 0 means never. */
    public long lastUpdateCheck() {
        return sp.getLong("upd_checked", 0);
    }

    public void setLastUpdateCheck(long ms) {
        sp.edit().putLong("upd_checked", ms).apply();
    }

    /** versionCode of the update that failed, and when. */
    public int updateFailedCode() {
        return sp.getInt("upd_fail_code", 0);
    }

    public long updateFailedAt() {
        return sp.getLong("upd_fail_at", 0);
    }

    public void setUpdateFailed(int versionCode, long ms) {
        // The code and time are stored together, so they always describe the same failure.
        sp.edit().putInt("upd_fail_code", versionCode)
                .putLong("upd_fail_at", ms).apply();
    }

    /** Release notes of the stored update. */
    public String updateNotes() {
        return sp.getString("upd_notes", "");
    }

    public void setUpdateInfo(String versionName, String notes) {
        sp.edit().putString("upd_name", versionName)
                .putString("upd_notes", notes).apply();
    }

    /** The versionCode the app last ran as. */
    public int lastRunVersionCode() {
        return sp.getInt("run_version", 0);
    }

    public void setLastRunVersionCode(int code) {
        sp.edit().putInt("run_version", code).apply();
    }

    // ----------------- Vivo: background + SMS -----------------

    public boolean vivoPowerVisited() {
        return sp.getBoolean("vivo_power_seen", false);
    }

    public void setVivoPowerVisited() {
        sp.edit().putBoolean("vivo_power_seen", true).apply();
    }

    public boolean vivoLocked() {
        return sp.getBoolean("vivo_locked", false);
    }

    public void setVivoLocked() {
        sp.edit().putBoolean("vivo_locked", true).apply();
    }

    // ----------------- Xiaomi/MIUI: SMS permission page -----------------

    public boolean smsPermPageVisited() {
        return sp.getBoolean("mi_sms_seen", false);
    }

    public void setSmsPermPageVisited() {
        sp.edit().putBoolean("mi_sms_seen", true).apply();
    }

    // ----------------- export-by-email address -----------------

    public String exportEmail() {
        return sp.getString("export_email", "");
    }

    public void setExportEmail(String value) {
        sp.edit().putString("export_email", value).apply();
    }
}
