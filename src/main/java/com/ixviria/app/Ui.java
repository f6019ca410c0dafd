/*
 * Formats money amounts and payment counts for display.
 */
package com.ixviria.app;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/** Shared display formatting. */
public abstract class Ui {
  public static String money(long cents) {
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    // Whole amounts drop decimals: 125000 cents gives "1,250", while 125050 gives "1,250.50".
    if (cents % 100 == 0) nf.setMaximumFractionDigits(0);
    else {
      nf.setMinimumFractionDigits(2);
      nf.setMaximumFractionDigits(2);
    }
    return nf.format(cents / 100.0);
  }

  /** The payment count as a localized plural. */
  public static String countLabel(Context ctx, long count) {
    // Clamps the count so the plural lookup gets an int; the full long is still passed as the
    // format argument.
    int n = (int) Math.min(count, Integer.MAX_VALUE);
    return ctx.getResources().getQuantityString(R.plurals.payments_count, n, count);
  }
}
