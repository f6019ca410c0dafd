/*
 * Lets a signed-in user change their password, checking the three fields on the phone before any
 * work starts. The account is read from the saved session when the screen is first composed. A
 * test shop is checked with testShopPasswordOk and keeps its new password through Prefs, which the
 * sign-in check then reads; any other account sends old and new passwords to the server. The
 * outcome is a refusal message under the fields, or a toast followed by onBack. While the work
 * runs, busy disables every field and the save button.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixviria.app.Api
import com.ixviria.app.Prefs
import com.ixviria.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The shortest new password taken, as pw_err_short tells. */
private const val MIN_PASSWORD = 6

/** Change password: a test shop keeps its new password on this phone, any other account on the server. */
@Composable
fun PasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once and kept for the screen's life. Null means the account is not a test shop, and
    // that includes having no account at all. Both the save path and the local note below branch
    // on it.
    val shop = remember { testShop(Prefs(context).account()) }
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Int?>(null) }

    fun submit() {
        // The local checks run in this order and the first one that fails wins. Typing "abc" as
        // both the current and the new password is refused as too short, not as unchanged, because
        // length is tested first. Only when all three pass does any work start.
        error = when {
            new.length < MIN_PASSWORD -> R.string.pw_err_short
            new == current -> R.string.pw_err_same
            repeat != new -> R.string.pw_err_match
            else -> null
        }
        if (error != null) return
        // Set before the launch, so the fields and button are disabled at once; it is cleared
        // again below whatever the outcome.
        busy = true
        // Main, as on sign-in: the toast and the way back must not follow the work onto its thread.
        scope.launch(Dispatchers.Main) {
            // When no change is stored on the phone, this branch stretches the hash, so it runs on
            // IO. A wrong current password gives pw_err_current and stores nothing.
            val refused = if (shop != null) withContext(Dispatchers.IO) {
                // Checked exactly as sign-in checks it, so an earlier change here counts too.
                if (!testShopPasswordOk(context, shop, current)) R.string.pw_err_current
                else { Prefs(context).setPasswordOverride(shop.id, new); null }
            } else {
                // Only status 403 and status 401 get their own messages. Every other failure,
                // whatever its status, shows pw_err_network.
                val r = Server.call(context, "POST", "password", Api.obj("old", current, "new", new))
                when {
                    r.ok() -> null
                    r.status == 403 -> R.string.pw_err_current
                    // The token was refused or is gone: only signing in again gets a new one.
                    r.status == 401 -> R.string.speaker_login_needed
                    else -> R.string.pw_err_network
                }
            }
            // Cleared before either outcome, so a refused attempt leaves the fields editable for
            // another try.
            busy = false
            if (refused != null) error = refused
            else {
                toast(context, R.string.pw_changed)
                onBack()
            }
        }
    }

    Scaffold(topBar = { PbTopBar(stringResource(R.string.menu_password), onBack) },
        containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PbCard {
                PasswordField(current, { current = it }, R.string.pw_current, !busy)
                Spacer(Modifier.height(8.dp))
                PasswordField(new, { new = it }, R.string.pw_new, !busy)
                Spacer(Modifier.height(8.dp))
                PasswordField(repeat, { repeat = it }, R.string.pw_repeat, !busy)
                error?.let {
                    Text(stringResource(it), Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium)
                }
                Button(::submit, Modifier.fillMaxWidth().padding(top = 12.dp), enabled = !busy) {
                    Text(stringResource(R.string.save))
                }
            }
            // The server never hears of a test shop's change, so the shop is told where it holds.
            if (shop != null) {
                Text(stringResource(R.string.pw_local_note), Modifier.padding(horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Draws one masked single-line field with the password keyboard. It has no keyboard action, so
 * only the save button submits.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: Int, enabled: Boolean) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), enabled = enabled,
        label = { Text(stringResource(label)) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
}
