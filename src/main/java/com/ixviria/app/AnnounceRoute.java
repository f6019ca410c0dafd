package com.ixviria.app;

/**
 * How an announcement reaches the rider: through the speaker, through the phone, or both.
 */
public abstract class AnnounceRoute {

    static final String S_SPEAKER = "speaker";
    static final String S_PHONE = "phone";
    static final String S_BOTH = "both";

    public static final String[] MODES = {S_SPEAKER, S_PHONE, S_BOTH};

    /**
     * Any unknown or null value becomes the speaker route.
     */
    public static String mode(String value) {
        for (String m : MODES) {
            if (m.equals(value)) {
                return m;
            }
        }
        return S_SPEAKER;
    }

    /** True when the speaker should deliver the call. */
    public static boolean useSpeaker(String preference, boolean headsetOn) {
        // Without a headset the phone always speaks, whatever the preference.
        return headsetOn && !S_PHONE.equals(mode(preference));
    }

    /** True when the speaker is in use and the route sends the call to the phone as well. */
    public static boolean phoneFirst(String preference, boolean headsetOn) {
        // Both routes with a headset on: the phone delivers as well.
        return useSpeaker(preference, headsetOn) && S_BOTH.equals(mode(preference));
    }

    /**
     * True when the phone should speak the call: the speaker is not used, the route is both,
     * or speaking through the speaker did not work.
     */
    public static boolean phoneSpeaks(String preference, boolean headsetOn, boolean speakWorked) {
        // The phone also speaks as a backup when the speaker route failed.
        return !useSpeaker(preference, headsetOn)
                || S_BOTH.equals(mode(preference))
                || !speakWorked;
    }

    /** Delivery states of one call. */
    static final String ST_PHONE = "phone";
    static final String ST_BOTH = "both";
    static final String ST_SPEAKER = "speaker";
    static final String ST_BACKUP = "backup";
    static final String ST_LATE = "late";
    static final String ST_MISSED = "missed";

    /**
     * A headset call that was not spoken is reported as backup; late and missed are never returned
     * here.
     */
    public static String status(String preference, boolean headsetOn, boolean spoken) {
        if (!useSpeaker(preference, headsetOn)) {
            return ST_PHONE;
        }
        if (!spoken) {
            return ST_BACKUP;
        }
        return S_BOTH.equals(mode(preference)) ? ST_BOTH : ST_SPEAKER;
    }

    /** True when the rider ought to be told to check the call. */
    public static boolean needsCheck(String status) {
        // Phone, both and speaker count as delivered; an unknown status also needs no check.
        return ST_BACKUP.equals(status) || ST_LATE.equals(status) || ST_MISSED.equals(status);
    }
}
