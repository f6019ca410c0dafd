package com.ixviria.app;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;

/** The phone side of "does a speaker announce this payment for me".
 *
 *  Once the server says a speaker has spoken, the phone stands down. When the server
 *  cannot be reached in time, the phone speaks after all. */
public abstract class SpeakerLink {
  /** How long the phone waits for the server before speaking itself. */
  static final int WAIT_MS = 2500;

  public static final class Result {
    /** The speaker said this payment out loud. The phone must stay silent. */
    public final boolean announced;
    /** The server could not be reached in time. Speak as a last resort. */
    public final boolean offline;
    public final int online;
    public final long ms;

    public Result(boolean announced, boolean offline, int online, long ms) {
      this.announced = announced;
      this.offline = offline;
      this.online = online;
      this.ms = ms;
    }
  }

  /** Hand a received payment to the server. Blocks for up to {@link #WAIT_MS}; call off the
   *  main thread. */
  public static Result forward(Context ctx, PaymentProcessor.Outcome outcome) {
    // Only received payments with a positive amount go to the server; anything else returns
    // neither announced nor offline, so no fallback speech is triggered.
    if (outcome == null || outcome.result.kind != MpesaParser.Kind.RECEIVED
        || outcome.result.amountCents <= 0) {
      return new Result(false, false, 0, 0);
    }
    Prefs p = new Prefs(ctx);
    String token = p.token();
    long t0 = System.currentTimeMillis();
    // Without a token the result is offline, so the phone speaks itself.
    if (token == null) {
      // No session, no speaker.
      p.setLastForward("offline");
      Log.w("IxviRia", "speaker: not signed in to the server, phone announces");
      return new Result(false, true, 0, 0);
    }
    Api.Response r = Api.call("POST", "payments",
        Api.obj("tx", outcome.recordId, "amount", outcome.result.amountCents / 100.0),
        token, WAIT_MS);
    long ms = System.currentTimeMillis() - t0;
    // A 401 drops the local token so later calls skip the server until the user signs in again.
    if (r.status == 401) {
      // Signed out server-side.
      p.dropToken();
      p.setLastForward("offline");
      Log.w("IxviRia", "speaker: session ended by the server, phone announces");
      return new Result(false, true, 0, ms);
    }
    // Only a successful response that explicitly says announced silences the phone; a missing
    // field counts as not announced.
    boolean claimed = r.ok() && r.json.optBoolean("announced", false);
    int online = r.json.optInt("online", 0);
    // Stored state is one of "announced", "offline" or "not_announced".
    String state = claimed ? "announced" : (r.offline() ? "offline" : "not_announced");
    p.setLastForward(state);
    Log.i("IxviRia", "speaker: " + (claimed ? "announced" : (r.offline()
        ? "server not reached" : "no speaker announced (" + online + " online)"))
        + " in " + ms + " ms");
    return new Result(claimed, r.offline(), online, ms);
  }

  /** Fetch the shop's speakers and cache them for the Settings screen. */
  public static Api.Response refresh(Context ctx) {
    Prefs p = new Prefs(ctx);
    String token = p.token();
    // Without a token a local 401 is returned, the same shape as a server rejection.
    if (token == null) return new Api.Response(401, Api.obj("error", "session"));
    Api.Response r = Api.call("GET", "speakers", null, token);
    if (r.ok()) p.setSpeakers(r.list().toString());
    else if (r.status == 401) p.dropToken();
    return r;
  }

  /** The speakers as last seen, without blocking. */
  public static JSONArray cached(Context ctx) {
    try {
      // Unreadable or missing cached data gives an empty list rather than an error.
      return new JSONArray(new Prefs(ctx).speakersJson());
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  /** A serial number with spaces removed and upper-cased, so differently typed forms match. */
  public static String normalizeSn(String s) {
    // Null becomes the empty string; "ab 12 c" becomes "AB12C".
    return s == null ? "" : s.trim().replace(" ", "").toUpperCase(Locale.ROOT);
  }
}
