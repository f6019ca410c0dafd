package com.ixviria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import com.ixviria.app.AnnounceRoute
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.SpeakerLink
import kotlinx.coroutines.launch

/** A cached speaker list older than this may no longer show who is online. */
private const val STALE_MS = 5 * 60_000L

/** The Speakers tab: the shop's speakers, adding one by its serial, and where payments are said. */
@Composable
fun SpeakersScreen(onOpenSpeaker: (String) -> Unit, onSignOutAll: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    // The cache is shown at once; the server's copy replaces it when it arrives.
    val speakers = remember { mutableStateOf(Speaker.list(SpeakerLink.cached(context))) }
    // When the shown list was saved. A failed refresh leaves it as it was, so the list goes stale.
    var savedAt by remember { mutableLongStateOf(prefs.speakersAt()) }
    var mode by remember { mutableStateOf(prefs.announceMode()) }
    var adding by remember { mutableStateOf(false) }
    var signedIn by remember { mutableStateOf(prefs.token() != null) }

    // Refreshed on opening and every 30 seconds, so online dots and the stale note stay current.
    val tick = rememberTick(30_000L)
    LaunchedEffect(tick) {
        loadSpeakers(context, speakers)
        savedAt = prefs.speakersAt()
        // A refresh answered with 401 has dropped the token.
        signedIn = prefs.token() != null
    }
    val stale = System.currentTimeMillis() - savedAt > STALE_MS

    Scaffold(
        topBar = SpeakersScreenComposableSingletons.topBar,
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = screenPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!signedIn) {
                item {
                    PbCard {
                        Text(stringResource(R.string.speaker_login_needed))
                        Button(onSignOutAll, Modifier.fillMaxWidth().padding(top = 12.dp),
                            content = SpeakersScreenComposableSingletons.signInButtonContent)
                    }
                }
            } else {
                item(content = SpeakersScreenComposableSingletons.listTitle)
                if (stale) {
                    item {
                        Text(stringResource(R.string.speaker_stale), Modifier.padding(start = 4.dp),
                            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                val list = speakers.value
                if (list.isEmpty()) {
                    item(content = SpeakersScreenComposableSingletons.emptyItem)
                } else {
                    val item = SpeakerItem(list, onOpenSpeaker)
                    items(
                        list.size,
                        key = SpeakerItemKey({ it.sn }, list),
                        contentType = SpeakerItemContentType(NoContentType, list),
                        // Called through a lambda: the Compose compiler gives a class that implements
                        // a composable function type no erased invoke, so the list could not call
                        // SpeakerItem itself (AbstractMethodError).
                        itemContent = { i -> item(this, i) },
                    )
                }
                item {
                    OutlinedButton({ adding = true }, Modifier.fillMaxWidth(),
                        content = SpeakersScreenComposableSingletons.addButtonContent)
                }
            }
            item { SectionTitle(stringResource(R.string.mode_title)) }
            item {
                PbCard(padding = 8.dp) {
                    AnnounceRoute.MODES.forEach { m ->
                        ModeOption(m, m == mode) {
                            prefs.setAnnounceMode(m)
                            mode = m
                        }
                    }
                }
            }
        }
    }

    if (adding) {
        AddSpeakerDialog(
            onAdded = { sn -> adding = false; onOpenSpeaker(sn) },
            // An add answered with 401 has dropped the token too.
            onDismiss = { adding = false; signedIn = prefs.token() != null },
        )
    }
}

/** One announce mode as a radio row, with what it means under its name. */
@Composable
private fun ModeOption(mode: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null because the whole row is selectable.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(modeLabel(mode)), fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            Text(
                stringResource(when (mode) {
                    "phone" -> R.string.mode_phone_detail
                    "both" -> R.string.mode_both_detail
                    else -> R.string.mode_speaker_detail
                }),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Asks for a serial; the server's error stays in the dialog so the serial can be corrected. */
@Composable
private fun AddSpeakerDialog(
    onAdded: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var serial by remember { mutableStateOf("") }
    // Plain states, as submitSpeaker sets them itself.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Typed loosely ("ws 1005 "), sent as the server writes it ("WS1005").
    val sn = SpeakerLink.normalizeSn(serial)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch { submitSpeaker(context, sn, onAdded, busy, error) }
                },
                enabled = sn.isNotEmpty() && !busy.value,
                content = SpeakersScreenComposableSingletons.addConfirmContent,
            )
        },
        dismissButton = { TextButton(onDismiss, content = SpeakersScreenComposableSingletons.cancelContent) },
        title = SpeakersScreenComposableSingletons.addDialogTitle,
        text = {
            Column {
                Text(stringResource(R.string.speaker_add_help), color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(
                    value = serial,
                    onValueChange = { serial = it; error.value = "" },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = SpeakersScreenComposableSingletons.serialLabel,
                    singleLine = true,
                    isError = error.value.isNotEmpty(),
                )
                if (error.value.isNotEmpty()) {
                    Text(error.value, Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
