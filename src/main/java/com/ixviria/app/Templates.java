package com.ixviria.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The language templates and how they are filled and read back.
 *
 *  Placeholders exist in two forms: the {braces} the engine substitutes, and the labels the
 *  owner sees. Storage is always the braces form. */
public abstract class Templates {
  /**
   * Parallel to LANG_LABELS; indexes must line up.
   */
  public static final String[] LANGS = {"sw", "en", "zh"};
  public static final String[] LANG_LABELS = {"Kiswahili", "English", "中文"};

  public static String[] presets(String lang) {
    switch (lang) {
      case "sw":
        return new String[] {
            "Shilingi {amount} imefika",
            "Umepokea shilingi {amount} kutoka kwa {name}",
            "Shilingi {amount} imefika. Jumla ya leo ni shilingi {total}"
        };
      case "zh":
        return new String[] {
            "到账{amount}先令",
            "收到{name}的{amount}先令",
            "到账{amount}先令，今天累计{total}先令"
        };
      // Any language other than sw or zh gets English, here and in the other per-language lookups.
      default:
        return new String[] {
            "{amount} shillings received",
            "Received {amount} shillings from {name}",
            "{amount} shillings received. Today's total is {total} shillings"
        };
    }
  }

  public static String defaultFor(String lang) {
    // The first preset is the default; every preset set is non-empty.
    return presets(lang)[0];
  }

  /** Warning for a message that is not from M-Pesa. */
  public static String warning(String lang) {
    switch (lang) {
      case "sw":
        return "Tahadhari! Ujumbe huu haujatoka M-Pesa. Usitoe bidhaa.";
      case "zh":
        return "注意！这条短信不是M-Pesa官方发的，先别交货。";
      default:
        return "Warning! This message is not from M-Pesa. Do not hand over the goods.";
    }
  }

  public static String unknownPayer(String lang) {
    switch (lang) {
      case "sw":
        return "mteja";
      case "zh":
        return "顾客";
      default:
        return "a customer";
    }
  }

  public static Locale locale(String lang) {
    switch (lang) {
      case "sw":
        return new Locale("sw", "KE");
      case "zh":
        return Locale.SIMPLIFIED_CHINESE;
      default:
        return new Locale("en", "KE");
    }
  }

  /**
   * Order must match the labels arrays given to toDisplay and fromDisplay, which pair by index.
   */
  public static final String[] VARS = {"{amount}", "{name}", "{time}", "{count}", "{total}"};

  /** Fill a template. Missing values collapse instead of leaving a hole spoken aloud;
      a missing name becomes the unknown-payer word. */
  public static String render(String template, Map<String, String> vars, String lang) {
    String out = template;
    for (String v : VARS) {
      // "{amount}" gives the map key "amount".
      String key = v.substring(1, v.length() - 1);
      String val = vars.get(key);
      // An empty name becomes the unknown-payer word; other empty values vanish and the
      // surrounding spaces are collapsed below.
      if (val == null || val.isEmpty()) val = key.equals("name") ? unknownPayer(lang) : "";
      out = out.replace(v, val);
    }
    return out.replaceAll("\\s+", " ").trim();
  }

  /** Sample values for the preview panels. */
  public static Map<String, String> sampleVars() {
    Map<String, String> m = new HashMap<>();
    m.put("amount", "1250");
    m.put("name", "John Kamau");
    m.put("time", "14:05");
    m.put("count", "12");
    m.put("total", "18600");
    return m;
  }

  public static String sample(String template, String lang) {
    return withBrand(render(template, sampleVars(), lang));
  }

  /** Each {variable} replaced by its display label. */
  public static String toDisplay(String stored, String[] labels) {
    String out = stored == null ? "" : stored;
    // Stops at the shorter of VARS and labels, so a short labels array leaves the remaining braces
    // untouched.
    for (int i = 0; i < VARS.length && i < labels.length; i++) {
      out = out.replace(VARS[i], labels[i]);
    }
    return out;
  }

  /** Back again, with whitespace collapsed. */
  public static String fromDisplay(String display, String[] labels) {
    String out = display == null ? "" : display;
    for (int i = 0; i < VARS.length && i < labels.length; i++) {
      out = out.replace(labels[i], VARS[i]);
    }
    // Collapses whitespace so the stored form compares equal however the owner spaced it.
    return out.replaceAll("\\s+", " ").trim();
  }

  /** Where each of the given labels occurs in the display text, as [start, end) pairs
      sorted by start. */
  public static int[][] labelRanges(String display, String[] removable) {
    java.util.List<int[]> out = new java.util.ArrayList<>();
    if (display == null) return new int[0][];
    for (String t : removable) {
      // An empty label would match at every position and never advance, so it is skipped.
      if (t.isEmpty()) continue;
      int i = display.indexOf(t);
      while (i >= 0) {
        out.add(new int[] {i, i + t.length()});
        // Searches resume after the match, so overlapping occurrences of one label are not
        // reported.
        i = display.indexOf(t, i + t.length());
      }
    }
    // Ranges from different labels are merged by start; they may overlap.
    out.sort((x, y) -> Integer.compare(x[0], y[0]));
    return out.toArray(new int[0][]);
  }

  /** Prefix the brand. */
  public static String withBrand(String spoken) {
    return "IxviRia! " + spoken;
  }

  /** Marked as a late report. */
  public static String late(String spoken, String lang) {
    // Unbranded text just gets the prefix; branded text keeps the brand in front, so "IxviRia! X"
    // becomes "IxviRia! Earlier payment: X".
    String body = withoutBrand(spoken);
    if (body == null) return latePrefix(lang) + spoken;
    return withBrand(latePrefix(lang) + body);
  }

  public static String latePrefix(String lang) {
    switch (lang) {
      case "sw":
        return "Malipo ya awali: ";
      case "zh":
        return "补报一笔，";
      default:
        return "Earlier payment: ";
    }
  }

  public static String withoutBrand(String spoken) {
    // Null signals the text did not carry the brand.
    if (spoken == null || !spoken.startsWith("IxviRia!")) return null;
    return spoken.substring("IxviRia!".length()).trim();
  }
}
