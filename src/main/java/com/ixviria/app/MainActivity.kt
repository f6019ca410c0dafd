/*
 * Hosts the Compose UI under the app theme, applies the locale from Lang before resources load,
 * and keeps a volatile flag that other threads can read to tell whether this activity is in the
 * foreground.
 */
package com.ixviria.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ixviria.app.ui.IxviRiaRoot
import com.ixviria.app.ui.IxviRiaTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(base: Context) {
        // Sets the JVM default locale too, so formatters that use the default follow the wrapped
        // context's language.
        Locale.setDefault(Lang.locale(base))
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { IxviRiaTheme { IxviRiaRoot() } }
    }

    override fun onResume() {
        super.onResume()
        visible = true
        // only with a valid session; the updater is given a ten-minute interval
        if (Prefs(this).sessionValid()) Updater.maybeCheck(this, 10 * 60_000L)
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so it drops as soon as the pause begins.
        visible = false
        super.onPause()
    }

    companion object {
        /** True while this activity is in the foreground. */
        @Volatile var visible = false
    }
}
