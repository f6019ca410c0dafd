/*
 * Shows one speaker's detail screen, starting from the locally cached speaker data and then
 * refreshing from the server on a four-second tick. A successful refresh replaces the shown
 * speaker, goes back if the server no longer lists it, and sends a 401 to the login callback.
 * Language changes, test and refresh commands all go through one helper. It holds a busy flag
 * while the request runs, toasts the outcome and then reloads. Two dialogs, Wi-Fi and unbind, open
 * from boolean state, and the Wi-Fi dialog sets a flag that the reload path uses once to announce
 * that the speaker is back online.
 */
package com.ixviria.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SimCard
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixviria.app.Api
import com.ixviria.app.R
import com.ixviria.app.Setup
import com.ixviria.app.SpeakerLink
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Detail screen for one speaker: status, language and device actions. */
@Composable
fun SpeakerScreen(sn: String, onBack: () -> Unit, onLoginNeeded: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from whatever the cached data yields for this serial number. If nothing matches,
    // speaker stays null and the body shows only the loading text until a reload finds it.
    var speaker by remember { mutableStateOf(Speaker.list(SpeakerLink.cached(context)).firstOrNull { it.sn == sn }) }
    // While true, the language segments, test, refresh and unbind controls are disabled; the Wi-Fi
    // button ignores it.
    var busy by remember { mutableStateOf(false) }
    var showWifiDialog by remember { mutableStateOf(false) }
    var showUnbindDialog by remember { mutableStateOf(false) }
    var waitingOnline by remember { mutableStateOf(false) }

    // Only two outcomes change anything: an ok response, or a 401 that goes to login. Any other
    // failure is ignored, so the last known speaker stays on screen.
    suspend fun reload() {
        val r = Server.speakers(context)
        when {
            r.ok() -> {
                // A missing serial in a successful list means the speaker is gone from the
                // account, so the screen closes instead of showing stale data.
                val fresh = Speaker.list(r.list()).firstOrNull { it.sn == sn }
                if (fresh == null) onBack() else {
                    // waitingOnline is set only by the Wi-Fi dialog. The first reload that sees
                    // the speaker back online after it was shown offline shows one toast and
                    // clears the flag, so the toast does not repeat on later polls.
                    if (waitingOnline && fresh.online && speaker?.online == false) {
                        waitingOnline = false
                        toast(context, context.getString(R.string.speaker_now_online, sn))
                    }
                    // The new value is assigned after the online check because that check compares
                    // against the previous value. Assigning first would make speaker?.online
                    // always equal fresh.online, and the toast would never fire.
                    speaker = fresh
                }
            }
            r.status == 401 -> onLoginNeeded()
        }
    }

    // Sends a command for this speaker and reports the result. The path is "speakers/<sn>", with
    // "/<leaf>" appended when leaf is non-empty. A null done skips the success toast, but errors
    // are always toasted.
    fun act(
        method: String,
        leaf: String,
        body: JSONObject,
        done: Int?,
    ) {
        busy = true
        scope.launch {
            // For example, leaf "language" with sn "A1" gives "speakers/A1/language", and an empty
            // leaf gives "speakers/A1".
            val r = Server.call(context, method, "speakers/$sn" + if (leaf.isEmpty()) "" else "/$leaf", body)
            // Busy is cleared before the follow-up reload, so the controls come back even while
            // that reload is still in flight.
            busy = false
            if (r.ok()) done?.let { toast(context, it) }
            else toast(context, Server.errorText(context, r))
            // On 401 the error toast is shown and login is requested without a reload. Any other
            // result, success or failure, reloads so the card reflects the server state.
            if (r.status == 401) onLoginNeeded() else reload()
        }
    }

    // Poll the server every four seconds so status changes show up.
    val tick = rememberTick(4_000L)
    // Runs once on first composition and again each time tick changes. A new key cancels a reload
    // still running from the previous tick.
    LaunchedEffect(tick) { reload() }

    Scaffold(
        topBar = { PbTopBar(stringResource(R.string.speaker_name, sn), onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A local copy lets the null check smart-cast, which the delegated speaker property
            // does not allow.
            val sp = speaker
            if (sp == null) {
                Text(stringResource(R.string.speaker_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Leaves the Column content early, so no card is drawn until speaker data exists.
                return@Column
            }

            PbCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(
                        if (sp.online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        12.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(if (sp.online) R.string.speaker_online else R.string.speaker_offline),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    NetworkTag(sp)
                }
                if (!sp.online) {
                    Text(
                        stringResource(if (sp.is4g()) R.string.speaker_offline_4g else R.string.speaker_offline_wifi),
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // A lastSeen of zero or less is treated as unknown and hidden. The row also
                // appears only while the speaker is offline.
                if (!sp.online && sp.lastSeen > 0) {
                    InfoRow(stringResource(R.string.speaker_last_seen_label), Fmt.shortWhen(context, sp.lastSeen))
                }
                // The network name is shown only for Wi-Fi speakers that report one; 4G speakers
                // never get this row.
                if (sp.isWifi() && sp.wifiName != null) {
                    InfoRow(stringResource(R.string.speaker_wifi_label), sp.wifiName)
                }
                // Battery is optional and shown as a bare percentage, so 80 becomes "80%".
                if (sp.battery != null) {
                    InfoRow(stringResource(R.string.speaker_battery_label), "${sp.battery}%")
                }
                // The model line is chosen by network type alone: 4G versus Wi-Fi.
                InfoRow(
                    stringResource(R.string.speaker_model_label),
                    stringResource(if (sp.is4g()) R.string.speaker_4g else R.string.speaker_wifi_model),
                )
                if (sp.firmware != null) {
                    InfoRow(stringResource(R.string.speaker_firmware_label), sp.firmware)
                }
            }

            PbCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Translate, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.speaker_language),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The selector appears only when there is a real choice, meaning at least two
                // languages and no lock. Otherwise the current language is shown read-only.
                if (sp.languages.size > 1 && !sp.languageFixed) {
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        // Each code gets one segment, and itemShape(i, size) rounds only the outer
                        // ends of the row. Tapping the segment that is already selected sends no
                        // request.
                        sp.languages.forEachIndexed { i, code ->
                            SegmentedButton(
                                selected = sp.language == code,
                                onClick = {
                                    if (sp.language != code) act(
                                        "POST", "language", Api.obj("language", code),
                                        R.string.speaker_language_set,
                                    )
                                },
                                shape = SegmentedButtonDefaults.itemShape(i, sp.languages.size),
                                enabled = !busy,
                            ) { Text(languageName(code)) }
                        }
                    }
                    Text(
                        stringResource(R.string.speaker_language_note),
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // A null language falls back to the unknown label instead of being passed to
                    // languageName.
                    Text(
                        sp.language?.let { languageName(it) } ?: stringResource(R.string.speaker_language_unknown),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The note explains the read-only state: unset when no language is reported,
                    // fixed otherwise. This includes a single-language speaker that is not marked
                    // fixed.
                    Text(
                        stringResource(
                            if (sp.language == null) R.string.speaker_language_unset
                            else R.string.speaker_language_fixed,
                        ),
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            PbCard {
                // Test and refresh need the speaker online as well as no request in flight;
                // otherwise the command could not reach it.
                Button(
                    onClick = { act("POST", "test", JSONObject(), R.string.speaker_test_sent) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && sp.online,
                ) { Text(stringResource(R.string.speaker_test)) }
                OutlinedButton(
                    onClick = { act("POST", "refresh", JSONObject(), R.string.speaker_refreshed) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !busy && sp.online,
                ) { Text(stringResource(R.string.speaker_refresh)) }

                // Any speaker that is not Wi-Fi gets the SIM note instead of a Wi-Fi button, so it
                // has no in-app network action.
                if (sp.isWifi()) {
                    OutlinedButton(
                        onClick = { showWifiDialog = true },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    ) { Text(stringResource(R.string.speaker_wifi)) }
                } else {
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                        Icon(
                            Icons.Rounded.SimCard, null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.speaker_4g_note),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.outlineVariant)
                // This only opens the confirmation; the delete request is sent from the dialog.
                TextButton(
                    onClick = { showUnbindDialog = true },
                    enabled = !busy,
                ) { Text(stringResource(R.string.speaker_unbind)) }
            }
        }
    }

    // Confirming closes the dialog, sets waitingOnline and opens the system Wi-Fi settings.
    // Cancelling or dismissing only closes it.
    if (showWifiDialog) {
        AlertDialog(
            onDismissRequest = { showWifiDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showWifiDialog = false
                    // reload() announces when the speaker comes back online.
                    waitingOnline = true
                    Setup.openWifiSettings(context)
                }) { Text(stringResource(R.string.speaker_open_wifi)) }
            },
            dismissButton = {
                TextButton(onClick = { showWifiDialog = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            icon = { Icon(Icons.Rounded.Wifi, null) },
            title = { Text(stringResource(R.string.speaker_wifi)) },
            text = { Text(stringResource(R.string.speaker_wifi_warn)) },
        )
    }

    if (showUnbindDialog) {
        ConfirmDialog(
            title = null,
            message = stringResource(R.string.speaker_unbind_q, sn),
            confirmLabel = stringResource(R.string.speaker_unbind),
            onConfirm = {
                busy = true
                scope.launch {
                    // Unbinding uses DELETE on the speaker path with no body.
                    val r = Server.call(context, "DELETE", "speakers/$sn")
                    busy = false
                    // On failure the user stays on the screen with the error toast, and busy has
                    // already been cleared so they can retry.
                    if (!r.ok()) {
                        toast(context, Server.errorText(context, r))
                    } else {
                        // The speaker list is fetched again before leaving, and its result is not
                        // read here.
                        Server.speakers(context)
                        onBack()
                    }
                }
            },
            onDismiss = { showUnbindDialog = false },
            destructive = true,
        )
    }
}
