package com.ixviria.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * In-app language: English, Kiswahili or Chinese, overriding the phone
 * language for the app only.
 */
public abstract class Lang {

    //one place to change the order the choices are offered in
    public static final String[] CHOICES = { "", "zh", "en", "sw" };

    /** The saved choice, or else the phone's language if it is one of the
     *  three, otherwise English. "" saved means follow the phone. */
    public static String current(Context c) {
        String saved = new Prefs(c).uiLanguage();
        // A null or empty saved value falls through to the phone's language.
        if (saved != null && !saved.isEmpty()) return saved;

        // Only the language of the phone's first locale counts; a phone set to any other language
        // gets English.
        String sys = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        if ("zh".equals(sys) || "sw".equals(sys)) return sys;
        return "en";
    }

    public static Locale locale(String lang) {
        switch (lang) {
            case "zh": return Locale.SIMPLIFIED_CHINESE;
            // Kiswahili and English are both given Kenya as their region.
            case "sw": return new Locale("sw", "KE");
            // Any unknown code, including "", falls back to English.
            default: return new Locale("en", "KE");
        }
    }

    /** The Locale of the current language. */
    public static Locale locale(Context c) { return locale(current(c)); }

    /** A context that speaks the user's language, whatever the phone is set to. */
    public static Context wrap(Context c) {
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.setLocale(locale(c));
        // The original context is left unchanged; only the returned one uses the chosen locale.
        return c.createConfigurationContext(cfg);
    }

    /** The language's own name, for the picker row. Deliberately NOT looked up
     *  through the translated resources: "Chinese" must read 中文 to whoever
     *  has switched the app away from it. */
    public static String label(Context c, String lang) {
        switch (lang) {
            case "zh": return "中文";
            case "sw": return "Kiswahili";
            case "en": return "English";
            // The "" choice, and any other code, shows the translated follow-the-phone label.
            default: return c.getString(R.string.lang_follow_phone);
        }
    }
}
