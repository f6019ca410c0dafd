package com.ixviria.app;

import android.content.Context;
import android.util.Log;

/**
 * Where the phrase goes, decided in one place. Only a received-money message
 * can go to the speaker; everything else is spoken on the phone alone.
 */
public abstract class PaymentRouter
{
    /**
     * Speaks a phrase on the phone; the router decides when, relative to the speaker forward.
     */
    public interface Voice
    {
        void say(String phrase);
    }

    /**
     * Announce one handled payment and record where it was announced. Returns
     * that announce status.
     */
    public static String announce(Context ctx, PaymentProcessor.Outcome o, Voice voice)
    {
        PaymentStore store = PaymentStore.get(ctx);

        /* not money in: spoken on the phone only */
        if (o.result.kind != MpesaParser.Kind.RECEIVED)
        {
            voice.say(o.speech);
            // The announce status is written for every handled message, including messages that
            // are not money in.
            store.setAnnounce(o.recordId, "phone");
            return "phone";
        }

        Prefs p = new Prefs(ctx);
        String mode = p.announceMode();
        boolean reachable = p.hasSpeaker();
        boolean sent;

        if (AnnounceRoute.useSpeaker(mode, reachable))
        {
            // In phone-first mode the phone speaks even if the forward fails afterwards.
            boolean phoneFirst = AnnounceRoute.phoneFirst(mode, reachable);
            if (phoneFirst)
                voice.say(o.speech);
            sent = SpeakerLink.forward(ctx, o).announced;
            /* otherwise the phone speaks after the forward, depending on its result */
            if (!phoneFirst && AnnounceRoute.phoneSpeaks(mode, true, sent))
                voice.say(o.speech);
        }
        else
        {
            voice.say(o.speech);
            // With no speaker attempt, sent stays false, so the status reflects the phone only.
            sent = false;
        }

        String taken = AnnounceRoute.status(mode, reachable, sent);
        store.setAnnounce(o.recordId, taken);
        Log.i("IxviRia", "announced: " + taken + " (mode " + mode + ")");
        return taken;
    }
}
