/*
 * Builds the "Me" screen: an account card, a card of settings rows, and a logout button, with the
 * language, about and logout dialogs layered on top. Each dialog is shown from a local boolean
 * flag that a row click sets and the dialog's dismiss action clears. The update check runs on the
 * IO dispatcher, and its result comes back as a toast. Picking a new language in LanguageDialog
 * saves it, rebuilds channels, reloads the voice and recreates the activity so the UI re-renders
 * in that language.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PeopleAlt
import androidx.compose.material.icons.rounded.PhonelinkSetup
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixviria.app.Lang
import com.ixviria.app.PaymentStore
import com.ixviria.app.IxviRiaApp
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.Setup
import com.ixviria.app.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Navigation is left to the caller through the lambdas. onLoggedOut is not called directly; it is
 * handed to the logout confirmation dialog as its confirm action.
 */
@Composable
fun MeScreen(openVoice: () -> Unit, openPersonal: () -> Unit, openSetup: () -> Unit, openPassword: () -> Unit, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    // Only the Prefs object is remembered. Calls such as prefs.account() below run again on every
    // recomposition.
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    val tick = rememberTick(3000)
    val storeVersion = rememberStoreVersion()
    // Keyed on storeVersion, so the personal list is read and counted again only when that value
    // changes, not on every recomposition.
    val personalCount = remember(storeVersion) { PaymentStore.get(context).personalList().size }
    // Keyed on tick, so Setup.allDone is evaluated again each time tick produces a new value. The
    // setup status row therefore updates on that schedule.
    val setupDone = remember(tick) { Setup.allDone(context) }

    var showLanguage by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    // Guards the update row against starting a second check while one is running. It also swaps
    // the trailing version label for an ellipsis.
    var checking by remember { mutableStateOf(false) }
    // Remembered without a key, so the version name is read once for the life of this composition.
    val version = remember { Updater.versionName(context) }

    Scaffold(topBar = { PbTopBar(stringResource(R.string.me_title)) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {

            // Your account.
            PbCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBadge(Icons.Rounded.Storefront, size = 48)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // Falls back to the account id when the stored name is empty, and to an
                        // empty string when that is null too. For example, accountName "" and
                        // account "12345" give a title of "12345".
                        val name = prefs.accountName().ifEmpty { prefs.account() ?: "" }
                        Text(name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.account_label) + " " + (prefs.account() ?: ""),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        Text(stringResource(R.string.valid_until, Fmt.date(context, prefs.accountExpiry())),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            PbCard(padding = 0.dp) {
                Column {
                    MenuRow(Icons.Rounded.RecordVoiceOver, stringResource(R.string.voice_title),
                        languageName(prefs.languageOrDefault()), onClick = openVoice)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MenuRow(Icons.Rounded.PeopleAlt, stringResource(R.string.personal_title),
                        if (personalCount > 0) personalCount.toString() else null, onClick = openPersonal)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MenuRow(Icons.Rounded.PhonelinkSetup, stringResource(R.string.menu_setup),
                        stringResource(if (setupDone) R.string.setup_ok else R.string.setup_todo), onClick = openSetup)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MenuRow(Icons.Rounded.Language, stringResource(R.string.menu_language),
                        Lang.label(context, prefs.uiLanguage()), onClick = { showLanguage = true })
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MenuRow(Icons.Rounded.Lock, stringResource(R.string.menu_password), onClick = openPassword)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MenuRow(Icons.Rounded.SystemUpdate, stringResource(R.string.menu_check_update),
                        if (checking) "…" else "v$version",
                        onClick = { if (!checking) { checking = true; toast(context, R.string.update_busy)
                            scope.launch {
                                // The network check runs on the IO dispatcher so the main thread
                                // is not blocked. The coroutine then resumes in the composition
                                // scope to update state.
                                val res = withContext(Dispatchers.IO) { Updater.check(context, true) }
                                checking = false
                                // Only UP_TO_DATE, INSTALLING and BUSY get their own messages;
                                // every other Check value falls through to the failure text.
                                val msg = when (res) {
                                    Updater.Check.UP_TO_DATE -> context.getString(R.string.update_latest, version)
                                    Updater.Check.INSTALLING -> context.getString(R.string.update_installing)
                                    Updater.Check.BUSY -> context.getString(R.string.update_busy)
                                    else -> context.getString(R.string.update_failed)
                                }
                                // Runs after withContext returns, so the toast is shown from the
                                // scope's context, not from the IO dispatcher.
                                toast(context, msg)
                            } } })
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    MenuRow(Icons.Rounded.Info, stringResource(R.string.menu_about), onClick = { showAbout = true })
                }
            }

            OutlinedButton(onClick = { showLogout = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.AutoMirrored.Rounded.Logout, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.logout))
            }
        }
    }

    // The dialog's single dismiss callback clears the flag, whether the user taps OK, taps outside
    // or picks a language.
    if (showLanguage) LanguageDialog { showLanguage = false }
    if (showAbout) {
        AlertDialog(onDismissRequest = { showAbout = false }, confirmButton = { TextButton({ showAbout = false }) { Text("OK") } },
            title = { Text(stringResource(R.string.menu_about)) }, text = { Text(stringResource(R.string.about_text, version)) })
    }
    if (showLogout) {
        // The confirm button runs onLoggedOut, and the dismiss action only clears the flag.
        ConfirmDialog(stringResource(R.string.logout_title), stringResource(R.string.logout_msg),
            stringResource(R.string.logout), onLoggedOut, { showLogout = false }, true)
    }
}

@Composable
fun LanguageDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    // Not remembered, so each recomposition reads the stored language again to decide which radio
    // button is selected.
    val current = prefs.uiLanguage()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("OK") } },
        title = { Text(stringResource(R.string.menu_language)) },
        text = {
            Column {
                // Builds one selectable row per entry in Lang.CHOICES. Each row compares its code
                // with current to mark the selection.
                Lang.CHOICES.forEach { code ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = code == current, role = Role.RadioButton) {
                            // The dialog is closed first, so tapping the already-selected language
                            // just dismisses it with no other effect.
                            onDismiss()
                            if (code != current) {
                                // The new code is stored before the calls below run, so they run
                                // after the new value is saved and before the activity is
                                // recreated.
                                prefs.setUiLanguage(code)
                                IxviRiaApp.createChannels(context)
                                SignedIn.reloadVoice(context)
                                // Re-render the whole UI in the newly picked language.
                                context.findActivity()?.recreate()
                            }
                        }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the row's selectable modifier alone handles the tap.
                        // The whole row then acts as one radio target with a single click handler.
                        RadioButton(selected = code == current, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        // Each choice is labelled through Lang.label, the same call the settings
                        // row uses for its trailing text.
                        Text(Lang.label(context, code))
                    }
                }
            }
        }
    )
}
