package com.ixviria.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Speaks announcements through the text-to-speech engine on its own thread, optionally
 * preceded by a chime and a recorded brand clip.
 */
public final class Announcer {

    private static final String TAG = "IxviRia";
    private static final long CALL_TIMEOUT_SEC = 25;

    /** How long a phrase can wait for an engine that has not started before it is dropped. */
    private static final long PENDING_MAX_AGE_MS = 120_000L;
    private static final long START_RETRY_MS = 5_000L;

    private final Context ctx;
    private final HandlerThread thread;
    private final Handler handler;

    private volatile boolean ready = false;
    /** Phrases waiting for the engine to come up. Bounded by {@link #PENDING_MAX_AGE_MS}. */
    private final List<Waiting> pending = new ArrayList<>();
    private int generation = 0;
    private TextToSpeech tts;
    /** Latches by utterance id, released when the engine reports the utterance finished. */
    private final Map<String, CountDownLatch> waiting = new ConcurrentHashMap<>();
    /** Counted down once the first engine start has reported back. */
    private final CountDownLatch initDone = new CountDownLatch(1);
    private final Runnable startEngine = this::startEngine;
    /** The recorded brand clip, loaded on first use; empty when there is none. */
    private short[] brandVoice;

    public static final class Waiting {
        public final String sentence;
        public final long at;

        public Waiting(String sentence, long at) {
            this.sentence = sentence;
            this.at = at;
        }
    }

    public static final class Prepared {
        public final String id;
        public final File file;
        public final CountDownLatch done;

        public Prepared(String id, File file, CountDownLatch done) {
            this.id = id;
            this.file = file;
            this.done = done;
        }
    }

    public Announcer(Context context) {
        this.ctx = context.getApplicationContext();
        thread = new HandlerThread("ixviria-voice");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The engine is started on the voice thread; nothing here waits for it.
        handler.post(startEngine);
    }

    private void startEngine() {
        ready = false;
        // Each start gets a new generation so callbacks from an engine that was since replaced are
        // ignored in onEngine.
        final int gen = ++generation;
        // The init callback arrives on another thread; posting it back keeps all engine state on
        // the voice thread.
        tts = new TextToSpeech(ctx, status -> handler.post(() -> onEngine(gen, status)));
    }

    /** Consecutive failed engine starts. */
    private int attempts = 0;

    private void onEngine(int gen, int status) {
        // A callback from a superseded engine must not flip ready or replay pending phrases for
        // the current one.
        if (gen != generation) {
            return;
        }
        if (status == TextToSpeech.SUCCESS) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    release(utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    // Recorded before release so playPrepared, woken by the latch, already sees
                    // the failure.
                    failed.add(utteranceId);
                    release(utteranceId);
                }
            });
            configure();
            ready = true;
            attempts = 0;
            long now = System.currentTimeMillis();
            // Copy before clearing because speakNow can add to pending again when a speak call
            // fails and restarts the engine; the phrases after it then wait for the new engine.
            List<Waiting> queued = new ArrayList<>(pending);
            pending.clear();
            for (Waiting w : queued) {
                // Phrases older than two minutes are dropped silently instead of being spoken
                // late.
                if (now - w.at <= PENDING_MAX_AGE_MS) {
                    if (ready) speakNow(w.sentence); else pending.add(w);
                }
            }
        } else {
            attempts++;
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
            // Retry quickly at first, then less often.
            long wait = attempts <= 3 ? START_RETRY_MS : attempts <= 6 ? 30_000L : 120_000L;
            handler.postDelayed(startEngine, wait);
        }
        Log.i(TAG, "voice ready=" + ready + " attempt=" + attempts + " engine=" + (ready ? tts.getDefaultEngine() : "?"));
        // Counted down on failure too, so awaitIdle is not held by an engine that never starts;
        // later counts have no effect.
        initDone.countDown();
    }

    /** Utterance ids the engine reported as failed. */
    private final Set<String> failed = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private void release(String id) {
        CountDownLatch latch = waiting.remove(id);
        if (latch != null) {
            latch.countDown();
        }
    }

    /** Call after the language or speech rate changed. */
    public void reload() {
        handler.post(() -> {
            if (ready) {
                configure();
            }
        });
    }

    private void configure() {
        Prefs p = new Prefs(ctx);
        String lang = p.language();
        if (lang == null) {
            if (isAvailable(Templates.locale("sw"))) {
                lang = "sw";
            } else {
                lang = "en";
            }
            p.setLanguage(lang);
        }
        // Record when the voice had to fall back to English.
        boolean fellBack = false;
        if (!apply(Templates.locale(lang))) {
            // Try plain Swahili before falling back to English.
            if (!lang.equals("sw") || !apply(new Locale("sw"))) {
                // Landing on plain Swahili for a Swahili setting is not a fallback; any English
                // result is, unless English was asked for.
                fellBack = !lang.equals("en");
                if (!apply(new Locale("en", "KE"))) {
                    if (!apply(Locale.UK)) {
                        apply(Locale.US);
                    }
                }
            }
        }
        p.setVoiceFallback(fellBack);
        Log.i(TAG, "voice language=" + lang + (fellBack ? " (fallback to English)" : ""));
        tts.setSpeechRate(p.speechRate());
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
    }

    private boolean isAvailable(Locale locale) {
        return tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
    }

    private boolean apply(Locale locale) {
        return isAvailable(locale) && tts.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE;
    }

    /**
     * Speak one sentence on the voice thread, optionally after the chime.
     *
     * <p>When an intro is played, the sentence is synthesised to a file while the intro
     * plays and then played from that file. Any failure falls through to speaking
     * directly.</p>
     */
    public void announce(String sentence, boolean chime) {
        handler.post(() -> {
            // When the sentence carries the brand name and the recorded clip exists, the clip
            // plays in its place and only the rest is spoken.
            String text = sentence;
            String name = Templates.withoutBrand(sentence);
            short[] brand = null;
            // Calling brandVoice() loads the clip on first use, so the field read on the next line
            // is never null.
            if (name != null && brandVoice().length > 0) {
                text = name;
                brand = brandVoice;
            }
            if (!chime && brand == null) {
                if (!text.isEmpty()) {
                    if (!ready) {
                        pending.add(new Waiting(text, System.currentTimeMillis()));
                        return;
                    }
                    speakNow(text);
                }
                return;
            }
            // Start on the engine first so the sentence is already being written to its
            // file while the intro plays.
            Prepared file = ready && !text.isEmpty() ? prepare(text) : null;
            play(intro(chime, brand), 22050, AudioAttributes.CONTENT_TYPE_SONIFICATION);
            // A null or unusable file falls back to live speech, queued when the engine is not
            // ready.
            if (file == null || !playPrepared(file)) {
                if (!text.isEmpty()) {
                    if (!ready) {
                        pending.add(new Waiting(text, System.currentTimeMillis()));
                    } else {
                        speakNow(text);
                    }
                }
            }
        });
    }

    private void speakNow(String sentence) {
        String id = "pb" + (++seq);
        CountDownLatch done = new CountDownLatch(1);
        waiting.put(id, done);
        // QUEUE_ADD keeps earlier utterances; the latch then blocks the voice thread until this
        // one ends, for at most 25 s.
        int call = tts.speak(sentence, TextToSpeech.QUEUE_ADD, null, id);
        if (call != TextToSpeech.SUCCESS) {
            waiting.remove(id);
            Log.w(TAG, "voice speak failed, restarting the engine");
            // Queue the phrase for the restarted engine rather than dropping it.
            pending.add(new Waiting(sentence, System.currentTimeMillis()));
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
            // Called directly, not posted, because this already runs on the voice thread; ready
            // goes false so later phrases queue.
            startEngine();
            return;
        }
        try {
            done.await(CALL_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int seq = 0;

    /** Cache file the sentence is synthesised into. */
    private static final String FILE = "speech.wav";

    /**
     * Start synthesising while the chime plays. The previous file is deleted first.
     * Returns null when synthesis could not be started.
     */
    private Prepared prepare(String sentence) {
        File out = new File(ctx.getCacheDir(), FILE);
        // There is one shared cache file, so only one prepared sentence can exist at a time; the
        // voice thread runs them in turn.
        out.delete();
        String id = "pf" + (++seq);
        CountDownLatch done = new CountDownLatch(1);
        waiting.put(id, done);
        int call;
        try {
            call = tts.synthesizeToFile(sentence, new Bundle(), out, id);
        } catch (Exception e) {
            call = TextToSpeech.ERROR;
        }
        if (call != TextToSpeech.SUCCESS) {
            waiting.remove(id);
            return null;
        }
        return new Prepared(id, out, done);
    }

    /** Returns false when the file could not be used, so the caller can speak directly. */
    private boolean playPrepared(Prepared f) {
        long began = System.currentTimeMillis();
        boolean made;
        try {
            // The synthesis wait, up to 15 s, begins only after the intro has played, so it adds
            // to the intro time.
            made = f.done.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            made = false;
        }
        waiting.remove(f.id);
        // Removed in every case so the failed set does not keep ids of finished files.
        boolean gone = failed.remove(f.id);
        Wav.Pcm pcm = null;
        if (made && !gone) {
            try (InputStream in = new FileInputStream(f.file)) {
                pcm = Wav.read(in);
            } catch (Exception e) {
                // Unreadable file; the sentence is spoken directly instead.
            }
        }
        // Deleted whether or not it was read, so no stale file remains for the next sentence.
        f.file.delete();
        if (!made) {
            // Stop the synthesis that is still running.
            try {
                // Only after a timeout, when synthesis may still be writing into the deleted file.
                tts.stop();
            } catch (Exception ignored) {
            }
        }
        if (pcm == null || pcm.samples.length == 0) {
            Log.w(TAG, "voice file " + (!made ? "timed out" : gone ? "failed" : "unreadable") + ", speaking directly");
            return false;
        }
        Log.i(TAG, "voice file ready " + (System.currentTimeMillis() - began)
                + "ms after the intro, " + (pcm.samples.length * 1000L / pcm.rate)
                + "ms at " + pcm.rate + "Hz");
        play(pcm.samples, pcm.rate, AudioAttributes.CONTENT_TYPE_SPEECH);
        return true;
    }

    /**
     * Block until everything queued so far is spoken, or until the timeout.
     */
    public void awaitIdle(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            // Wait for the first engine start to report back, then for everything already
            // posted to the voice thread.
            initDone.await(timeoutMs, TimeUnit.MILLISECONDS);
            // A marker posted behind every task already queued; once it runs, those tasks have
            // finished.
            CountDownLatch drained = new CountDownLatch(1);
            handler.post(drained::countDown);
            // Only the time left of the overall timeout is used, clamped to zero.
            drained.await(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void shutdown() {
        handler.post(() -> {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {
            }
            // quitSafely runs tasks already due, so announcements posted before shutdown still
            // play.
            thread.quitSafely();
        });
    }

    /** Loaded on first use. */
    private short[] brandVoice() {
        if (brandVoice == null) {
            short[] clip = null;
            // A missing or unreadable clip leaves the engine to read the brand name.
            try (InputStream in = ctx.getResources().openRawResource(R.raw.ixviria_voice)) {
                clip = Wav.pcm16Mono(in, 22050);
            } catch (Exception e) {
                // Handled below as a missing clip.
            }
            // An empty array marks a missing clip, so the resource is read only once even when it
            // fails.
            brandVoice = clip == null ? new short[0] : clip;
            Log.i(TAG, clip == null
                    ? "brand clip missing, the voice engine reads IxviRia"
                    : "brand clip " + (clip.length * 1000L / 22050L) + "ms");
        }
        return brandVoice;
    }

    /**
     * The audio played before a spoken sentence: the chime, with the brand clip laid in
     * after its start, as one buffer so it is one audio write.
     */
    public static short[] intro(boolean chime, short[] brand) {
        double[] beeps = chime ? chimeWave() : new double[0];
        // With the chime, the brand clip starts 12127 samples in, about 0.55 s at 22050 Hz,
        // overlapping the chime tail.
        int bedAt = chime ? 12127 : 0;
        // The buffer is as long as whichever ends last, the chime or the offset clip.
        int length = Math.max(beeps.length, brand == null ? 0 : bedAt + brand.length);
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            double sum = i < beeps.length ? beeps[i] : 0;
            if (brand != null && i >= bedAt && i - bedAt < brand.length) {
                sum += brand[i - bedAt];
            }
            // Chime and clip are summed, so the sum is clamped to the 16-bit range before the
            // cast.
            out[i] = (short) Math.max(-32768, Math.min(32767, sum));
        }
        return out;
    }

    private void play(short[] samples, int rate, int contentType) {
        if (samples.length == 0) {
            return;
        }
        AudioTrack track = null;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(contentType)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.length * 2)
                    .build();
            track.write(samples, 0, samples.length);
            track.play();
            // MODE_STATIC play does not block; sleeping the clip length plus 60 ms lets it finish
            // before stop and release. 22050 samples at 22050 Hz sleep 1060 ms.
            Thread.sleep(samples.length * 1000L / rate + 60L);
        } catch (Exception ignored) {
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception ignored) {
                }
                track.release();
            }
        }
    }

    /** A two note chime. */
    public static double[] chimeWave() {
        int rate = 22050;
        // Each note is frequency in Hz and start time in seconds; the second begins 0.16 s, 3528
        // samples, in.
        double[][] notes = { {1318.5, 0.0}, {1046.5, 0.16} };
        // 16537 samples is about 0.75 s at 22050 Hz; both notes run to the end and decay.
        int total = 16537;
        double[] out = new double[total];
        for (double[] note : notes) {
            int start = (int) (note[1] * rate);
            for (int i = start; i < total; i++) {
                double t = (i - start) / (double) rate;
                // Exponential decay with a linear rise over the first 2.5 ms, avoiding a click at
                // each note start.
                double amp = Math.exp(-t * 6.0) * Math.min(1.0, t * 400.0);
                double body = Math.sin(2 * Math.PI * note[0] * t)
                        + 0.35 * Math.sin(2 * Math.PI * note[0] * 2 * t);
                out[i] += amp * body;
            }
        }
        for (int i = 0; i < total; i++) {
            // Scaled into 16-bit range; overlapping peaks can pass 32767 and are clamped in intro.
            out[i] *= 9000.0;
        }
        return out;
    }
}
