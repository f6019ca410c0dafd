package com.ixviria.app

import android.app.Notification
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixviria.app.ui.IxviRiaTheme
import com.ixviria.app.ui.VoiceScreen
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnouncerServiceTest {
    @get:Rule val compose = createComposeRule()
    private val app = Fixtures.app
    private val store get() = PaymentStore.get(app)

    @Before fun setUp() {
        Fixtures.reset()
        Fixtures.localSession()
        Fixtures.grantSms()
    }

    @After fun tearDown() = Speech.stop()

    @Test fun smsReceiptIsSpokenForgeryWarnedSpendingOnlyStored() {
        sms("0712345678", Fixtures.receipt("QK12ABC347"))
        sms("MPESA", Fixtures.spending("QK12ABC346"))
        sms("MPESA", Fixtures.receipt("QK12ABC345"))
        // The brand clip stands in for the brand name, so the engine says the rest.
        assertEquals(listOf(Templates.warning("en"), "1250 shillings received"), Speech.spoken(2))
        Speech.waitFor { store.get("R:QK12ABC345")?.announce != null }
        assertEquals("phone", store.get("R:QK12ABC345").announce)
        assertEquals("SPENT", store.get("O:QK12ABC346").kind)
        assertNull(store.get("O:QK12ABC346").announce)
    }

    @Test fun voicePreviewSpeaksTheChosenSentence() {
        Prefs(app).setTemplate("en", Templates.presets("en")[1])
        compose.setContent { IxviRiaTheme { VoiceScreen {} } }
        compose.onNodeWithText(app.getString(R.string.voice_preview)).performScrollTo().performClick()
        Speech.runService()
        assertEquals(listOf("Received 1250 shillings from John Kamau"), Speech.spoken(1))
    }

    @Test fun mpesaAppNotificationIsStoredViaNotifOtherAppsIgnored() {
        val listener = Robolectric.setupService(PaymentNotifications::class.java)
        fun post(pkg: String, code: String) = listener.read(StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0,
            Notification().apply {
                `when` = System.currentTimeMillis() // the framework's clock here is Robolectric's
                extras.putCharSequence(Notification.EXTRA_BIG_TEXT, Fixtures.receipt(code))
            }, Process.myUserHandle(), System.currentTimeMillis()))
        post("com.example.chat", "QK12ABC360")
        assertNull(shadowOf(app).peekNextStartedService())
        post("com.safaricom.mpesa.lifestyle", "QK12ABC361")
        Speech.runService()
        Speech.waitFor { store.get("R:QK12ABC361") != null }
        assertTrue(store.get("R:QK12ABC361").viaNotif)
    }

    @Test fun wavIsMixedToMonoAtTheAskedRateAndOtherFilesRejected() {
        val frames = intArrayOf(100, 300, 500, 700, -1000, -3000, 0, 0)
        val b = ByteBuffer.allocate(44 + frames.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + frames.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(frames.size * 2)
        frames.forEach { b.putShort(it.toShort()) }
        // Frames mix to 200, 600, -2000, 0; half the rate keeps every other one.
        assertArrayEquals(shortArrayOf(200, -2000), Wav.pcm16Mono(ByteArrayInputStream(b.array()), 22050))
        assertThrows(IOException::class.java) { Wav.read(ByteArrayInputStream("ID3 this is an mp3 file".toByteArray())) }
    }

    /** Delivers [text] from [from] as the radio would: one SMS-DELIVER PDU, then the service runs it. */
    private fun sms(from: String, text: String) {
        val pdu = byteArrayOf(0, 4, ((from.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + gsm7(from) +
            byteArrayOf(0, 0, 0x42, 0x60, 0x50, 0x41, 0, 0, 0, text.length.toByte()) + gsm7(text)
        SmsReceiver().onReceive(app, Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        Speech.runService()
    }

    /** Packs ASCII letters, digits and punctuation, which GSM's default alphabet shares, seven bits each. */
    private fun gsm7(s: String): ByteArray {
        val out = ByteArray((s.length * 7 + 7) / 8)
        s.forEachIndexed { i, c ->
            val bit = i * 7
            out[bit / 8] = (out[bit / 8].toInt() or (c.code shl bit % 8)).toByte()
            if (bit % 8 > 1) out[bit / 8 + 1] = (out[bit / 8 + 1].toInt() or (c.code shr 8 - bit % 8)).toByte()
        }
        return out
    }
}
