package com.ixviria.app

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Paths
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StandInServer

/** What the tests share: a clean store, the server stand-in on a free 127.0.0.1 port, a session. */
object Fixtures {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Forgets the store and service state a previous test left in static fields. */
    fun reset() {
        PaymentStore.instance = null
    }

    /** Starts the stand-in with stubs/standin.properties and points Api at it; stop() it after. */
    fun server(): StandInServer =
        StandInServer.start(0, Paths.get("stubs/standin.properties")).also { Api.base = "http://127.0.0.1:${it.port()}/" }

    /** Signs a server account in through the stand-in and keeps the session, as sign-in does. */
    fun signIn(account: String = "demo", password: String = "demo1234") {
        val s = Api.call("POST", "login", Api.obj("account", account, "password", password), null).json
        Prefs(app).saveSession(account, s.getString("name"), s.getLong("expiry"), s.getString("token"))
    }

    /** A valid session with no server token, for jobs that run on the phone alone. */
    fun localSession() = Prefs(app).saveSession("shop", "Shop", System.currentTimeMillis() + 3_600_000L, null)

    /** Whether [text] is the latest toast; screens post theirs to the main thread, so it runs first. */
    fun toasted(text: String): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast() == text
    }

    fun grantSms() = shadowOf(app).grantPermissions(*Setup.SMS_PERMISSIONS)

    /** Every check of the first-run setup passed, so the app opens on its main tabs. */
    fun setupDone() {
        grantSms()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** A receipt as M-PESA words it; [code] keeps records apart. */
    fun receipt(code: String, ksh: String = "1,250.00", from: String = "JOHN KAMAU 0712345678") =
        "$code Confirmed. You have received Ksh$ksh from $from on 5/3/24 at 2:30 PM. New M-PESA balance is Ksh5,000.00."

    /** Money going out, paid to a till. */
    fun spending(code: String, ksh: String = "500.00") =
        "$code Confirmed. Ksh$ksh paid to SHOP LTD. on 5/3/24 at 3:00 PM. New M-PESA balance is Ksh4,500.00. Transaction cost, Ksh0.00."

    /** Handles one message as its arrival by SMS at [at] would. */
    fun handle(body: String, at: Long = System.currentTimeMillis(), sender: String = "MPESA") =
        PaymentProcessor.handle(app, sender, body, at, "sms")

    /** Fills the phone's SMS inbox with [rows] of sender, body and date, oldest first. */
    fun inbox(vararg rows: Array<Any>) {
        FakeInbox.rows = rows.toList()
        Robolectric.buildContentProvider(FakeInbox::class.java).create("sms")
    }
}

/** The phone's SMS inbox: its rows from the date a query asks for on. */
class FakeInbox : ContentProvider() {
    companion object { var rows = listOf<Array<Any>>() }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("address", "body", "date")).apply {
            rows.filter { a == null || it[2] as Long >= a[0].toLong() }.forEach { addRow(it) }
        }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
