package com.ixviria.app

import android.speech.tts.TextToSpeech
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/** Runs AnnouncerService on the intents the app started it with, and reads what its voice said. */
object Speech {
    private var service: ServiceController<AnnouncerService>? = null

    /** Hands the latest intent sent to the service to one running instance, as Android would. */
    fun runService() {
        val i = shadowOf(Fixtures.app).nextStartedService
        val s = service ?: Robolectric.buildService(AnnouncerService::class.java, i).create().also { service = it }
        s.withIntent(i).startCommand(0, 1)
    }

    fun stop() {
        service?.destroy()
        service = null
    }

    /** Polls until [done], letting the main looper deliver what the engine posts there. */
    fun waitFor(done: () -> Boolean) {
        for (i in 0 until 1200) {
            if (done()) return
            shadowOf(Fixtures.app.mainLooper).idle()
            Thread.sleep(25)
        }
    }

    /** Brings the engine up (its voice file holds text, so speech goes direct) and awaits [n] phrases. */
    fun spoken(n: Int): List<String> {
        var tts: TextToSpeech? = null
        waitFor {
            if (tts == null) ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
                tts = it
                shadowOf(it).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            tts != null && shadowOf(tts).spokenTextList.size >= n
        }
        return tts?.let { shadowOf(it).spokenTextList } ?: emptyList()
    }
}
