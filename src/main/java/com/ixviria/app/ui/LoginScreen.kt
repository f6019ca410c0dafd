package com.ixviria.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixviria.app.Api
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.TestAccounts
import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sign-in: a test shop is checked on the phone, any other account by the server. */
@Composable
fun LoginScreen(onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var account by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Int?>(null) }

    fun submit() {
        if (account.isBlank() || password.isBlank()) {
            error = R.string.err_empty
            return
        }
        checking = true
        error = null
        // Main, not the composition's own dispatcher (unconfined under test): what follows the work
        // navigates, which only the main thread may do.
        scope.launch(Dispatchers.Main) {
            // The hash stretching and the server call both block, so neither runs on the main thread.
            val refused = withContext(Dispatchers.IO) { signIn(context, account.trim(), password) }
            checking = false
            if (refused == null) onSignedIn() else error = refused
        }
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(32.dp))
            IconBadge(Icons.Rounded.Campaign, size = 72)
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.login_tagline), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            PbCard {
                OutlinedTextField(account, { account = it }, Modifier.fillMaxWidth(), enabled = !checking,
                    label = { Text(stringResource(R.string.login_account)) },
                    placeholder = { Text(stringResource(R.string.login_account_hint)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !checking,
                    label = { Text(stringResource(R.string.login_password)) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (!checking) submit() }))
                error?.let {
                    Text(stringResource(it), Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium)
                }
                Button(::submit, Modifier.fillMaxWidth().padding(top = 12.dp), enabled = !checking) {
                    Text(stringResource(if (checking) R.string.login_checking else R.string.login_button))
                }
            }
            Text(stringResource(R.string.login_note), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}

/** Checks the account and keeps its session; the message to show when refused, null once signed in. */
private fun signIn(context: Context, account: String, password: String): Int? {
    val shop = testShop(account)
    if (shop != null) {
        // Same order as the server: a wrong password is told before the expiry, and the expiry
        // stays in force whatever password opened it.
        if (!testShopPasswordOk(context, shop, password)) return R.string.err_wrong
        if (System.currentTimeMillis() >= shop.expiresAt) return R.string.err_expired
        // A test shop has no server session, so no token.
        Prefs(context).saveSession(shop.id, shop.displayName, shop.expiresAt, null)
        return null
    }
    val r = Api.call("POST", "login", Api.obj("account", account, "password", password), null)
    if (r.ok()) {
        Prefs(context).saveSession(account, r.json.optString("name"), r.json.optLong("expiry"), r.json.optString("token"))
        return null
    }
    return when (r.error()) {
        "wrong" -> R.string.err_wrong
        "expired" -> R.string.err_expired
        "busy" -> R.string.err_busy
        else -> R.string.err_network
    }
}

/** The test shop behind [account], or null when the server checks that account. */
internal fun testShop(account: String?): TestAccounts.Entry? = TestAccounts.ALL.firstOrNull { it.id == account }

/**
 * Whether [password] opens [shop] on this phone. A password changed on this phone replaces the
 * shipped digest here; otherwise it must stretch to the shipped hash. Sign-in and the password
 * screen both ask this, so a changed password is the one both accept. Blocks: call off the main
 * thread.
 */
internal fun testShopPasswordOk(context: Context, shop: TestAccounts.Entry, password: String): Boolean {
    Prefs(context).passwordOverride(shop.id)?.let { return it == password }
    // An empty password cannot key the HMAC, and it is never the shop's password.
    if (password.isEmpty()) return false
    val spec = PBEKeySpec(password.toCharArray(), hex(shop.saltHex), shop.iterations, 256)
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    return MessageDigest.isEqual(hash, hex(shop.hashHex))
}

private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
