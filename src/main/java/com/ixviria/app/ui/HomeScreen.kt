/*
 * Builds the app's home screen from a status card, a today card, an optional to-check card, a
 * speaker summary and a recent-records list, and routes taps to the navigation callbacks the
 * caller supplies. HomeScreen polls rather than observing: each new value from rememberTick(2500L)
 * recomputes the cheap readings (service state, permissions, volume, missed count, cached
 * speakers). The heavier HomeData is loaded on the IO dispatcher when the store version changes or
 * tick / 4 changes. These readings go down to StatusCard, TodayCard and SpeakerSummary as plain
 * parameters. StatusCard also builds its own Prefs for the missed-announcement details and the
 * dismiss action.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FactCheck
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixviria.app.AnnounceRoute
import com.ixviria.app.AnnouncerService
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.Setup
import com.ixviria.app.SpeakerLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Home screen composable; the four lambdas are its only way out, opening a filtered records list,
 * the speakers screen, a single record by id, or setup.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(openRecords: (RecordsQuery) -> Unit, openSpeakers: () -> Unit,
               openRecord: (String) -> Unit, openSetup: () -> Unit) {
    val ctx = LocalContext.current
    // Every remember(tick) below is keyed on this value, so each new tick discards and re-reads
    // those values instead of reusing the first composition's results.
    val tick = rememberTick(2500L)
    val storeVersion = rememberStoreVersion()
    // One Prefs instance per composition of this screen, reused across ticks and the top bar.
    val prefs = remember { Prefs(ctx) }
    // Reloaded when the store changes and on every fourth tick.
    val data by produceState<HomeData?>(null, storeVersion, tick / 4) {
        // The load runs off the main thread; until it first completes, data is null and the cards
        // below fall back to zeros and an empty list.
        value = withContext(Dispatchers.IO) { loadHomeData(ctx) }
    }
    val running = remember(tick) { AnnouncerService.isRunning() }
    val smsGranted = remember(tick) { Setup.smsGranted(ctx) }
    // Comparing a nullable result with false means only an explicit false counts as blocked; a
    // null answer leaves the Xiaomi warning and button hidden.
    val xiaomiBlocked = remember(tick) { Setup.xiaomiSmsAllowed(ctx) == false }
    val setupDone = remember(tick) { Setup.allDone(ctx) }
    val volumePct = remember(tick) { Setup.mediaVolumePercent(ctx) }
    val missed = remember(tick) { prefs.missedCount() }
    // Built from the cached speaker link data, so this per-tick refresh only re-reads what is
    // already stored locally.
    val speakers = remember(tick) { Speaker.list(SpeakerLink.cached(ctx)) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(34.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                            contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_stat_bell), null, Modifier.size(20.dp), tint = Color.White)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text("IxviRia", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                            // Shows the account name, or the raw account when the name is empty,
                            // or nothing when neither is set.
                            Text(prefs.accountName().ifEmpty { prefs.account() ?: "" },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = screenPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // The voiceFallback flag is passed as StatusCard's voiceOff, which adds the voice
                // warning when true.
                StatusCard(running, smsGranted, xiaomiBlocked, setupDone, volumePct, missed, prefs.voiceFallback(), openSetup)
            }
            item {
                // The four-zero fallback keeps TodayCard's fixed indices 0 to 2 valid before data
                // arrives.
                TodayCard(data?.today ?: longArrayOf(0, 0, 0, 0)) { openRecords(RecordsQuery(range = Range.TODAY)) }
            }
            val toCheck = data?.toCheck ?: 0L
            // The to-check card is only added when the count is positive; it opens all records
            // filtered to those needing a check.
            if (toCheck > 0) {
                item {
                    PbCard(onClick = { openRecords(RecordsQuery(range = Range.ALL, toCheck = true)) },
                        tint = MaterialTheme.colorScheme.tertiaryContainer) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconBadge(Icons.AutoMirrored.Rounded.FactCheck,
                                MaterialTheme.colorScheme.onTertiaryContainer,
                                MaterialTheme.colorScheme.surfaceContainerLowest)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                // The Long count is narrowed to Int because plural resources take
                                // an Int quantity and format argument.
                                Text(pluralStringResource(R.plurals.to_check_title, toCheck.toInt(), toCheck.toInt()),
                                    color = MaterialTheme.colorScheme.onTertiaryContainer, fontWeight = FontWeight.SemiBold)
                                Text(stringResource(R.string.to_check_text),
                                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                            Icon(Icons.Rounded.ChevronRight, null, tint = MaterialTheme.colorScheme.onTertiaryContainer)
                        }
                    }
                }
            }
            // Hidden only when no speakers are cached and the mode is exactly "speaker"; any other
            // mode keeps the summary visible even with an empty list.
            if (speakers.isNotEmpty() || prefs.announceMode() != "speaker") {
                item {
                    // Being signed in is judged solely by whether a token is stored.
                    SpeakerSummary(speakers, prefs.announceMode(), prefs.token() != null, openSpeakers)
                }
            }
            item {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.recent), Modifier.weight(1f).padding(start = 4.dp),
                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // "See all" opens the week range, not the today range used by TodayCard.
                    TextButton({ openRecords(RecordsQuery(range = Range.WEEK)) }) { Text(stringResource(R.string.see_all)) }
                }
            }
            val recent = data?.recent ?: emptyList()
            if (recent.isEmpty()) {
                item {
                    PbCard {
                        Text(stringResource(R.string.no_recent), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } else {
                item {
                    PbCard {
                        // Dividers go between rows only, so a list of three records gets two
                        // dividers.
                        recent.forEachIndexed { i, r ->
                            if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            RecordLine(r) { openRecord(r.id) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads today by position: [0] is the payment count, [1] the amount passed to Fmt.ksh, [2] the
 * not-counted number. For example, with [2] = 0 only the count line shows, while [2] = 1 appends "
 * · " and the not-counted text.
 */
@Composable
fun TodayCard(today: LongArray, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Box(Modifier.fillMaxWidth().clip(shape)
        .background(Brush.linearGradient(listOf(Brand.greenLight, Brand.greenDark)))
        .clickable(onClick = onClick)
        .padding(20.dp)) {
        Column {
            Text(stringResource(R.string.today_received), color = Color.White.copy(.85f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            Text(Fmt.ksh(today[1]), color = Color.White, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Text(pluralStringResource(R.plurals.payments_count, today[0].toInt(), today[0].toInt()) +
                if (today[2] > 0) " · " + stringResource(R.string.n_not_counted, today[2].toInt()) else "",
                color = Color.White.copy(.85f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The dot colour needs all three of on, SMS granted and not Xiaomi-blocked, while the title text
 * depends on on alone, so a running service without SMS permission shows "on" with a red dot.
 */
@Composable
fun StatusCard(on: Boolean, smsGranted: Boolean, xiaomiBlocked: Boolean, setupDone: Boolean,
               volumePct: Int, missed: Int, voiceOff: Boolean, onSetup: () -> Unit) {
    val ctx = LocalContext.current
    val ok = on && smsGranted && !xiaomiBlocked
    PbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Dot(if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, size = 12.dp)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(if (on) R.string.status_on else R.string.status_off),
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
        // Warnings are built in a fixed order: missed announcements, then one of SMS denied,
        // Xiaomi block or unfinished setup, then low volume, then voice. Because the when stops at
        // its first match, a user with SMS denied and setup unfinished sees only the SMS warning.
        val warnings = buildList {
            // The time of the last missed announcement is read from a fresh Prefs, not a
            // parameter.
            if (missed > 0) add(ctx.getString(R.string.warn_missed, missed, Fmt.shortWhen(ctx, Prefs(ctx).missedLastAt())))
            when {
                !smsGranted -> add(ctx.getString(R.string.warn_sms_off))
                xiaomiBlocked -> add(ctx.getString(R.string.warn_miui_sms))
                // When setup is unfinished, the vivo-specific text replaces the generic one if
                // Setup reports a vivo step pending.
                !setupDone -> add(ctx.getString(if (Setup.vivoPending(ctx)) R.string.warn_vivo else R.string.warn_setup))
            }
            // The volume threshold is strict: 29 percent warns, 30 does not.
            if (volumePct < 30) add(ctx.getString(R.string.warn_volume))
            if (voiceOff) add(ctx.getString(R.string.warn_voice))
        }
        warnings.forEach {
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Rounded.WarningAmber, null, Modifier.size(18.dp).padding(top = 2.dp), tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Offered when the service is off but SMS permission exists, i.e. the only missing piece
        // is starting the listener.
        if (!on && smsGranted) {
            Button({ SignedIn.startListening(ctx) }, Modifier.fillMaxWidth().padding(top = 12.dp)) { Text(stringResource(R.string.complete_setup)) }
        }
        when {
            // The Xiaomi block takes precedence over the setup button; the permission screen is
            // opened from the hosting activity when one is found, else from the plain context.
            xiaomiBlocked -> Button({ Setup.openXiaomiPermissions(ctx.findActivity() ?: ctx) }, Modifier.fillMaxWidth().padding(top = 12.dp)) { Text(stringResource(R.string.open_miui_settings)) }
            else -> if (!smsGranted || !setupDone) {
                Button(onSetup, Modifier.fillMaxWidth().padding(top = 12.dp)) { Text(stringResource(R.string.grant_permissions_button)) }
            }
        }
        if (missed > 0) {
            // Clearing writes to prefs only; the card drops the warning once the next tick
            // re-reads missedCount.
            OutlinedButton({ Prefs(ctx).clearMissed() }, Modifier.fillMaxWidth().padding(top = 8.dp)) { Text(stringResource(R.string.dismiss_missed)) }
        }
    }
}

/**
 * The status line shows login, none, or an "online of total" count, first match wins. It uses the
 * normal colour only when signed in and either no speakers exist or at least one is online; for
 * example, 0 of 2 online turns it red.
 */
@Composable
fun SpeakerSummary(list: List<Speaker>, mode: String, signedIn: Boolean, onClick: () -> Unit) {
    val online = list.count { it.online }
    PbCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Speaker)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.speakers_title), fontWeight = FontWeight.SemiBold)
                val status = when {
                    !signedIn -> stringResource(R.string.speaker_home_login)
                    list.isEmpty() -> stringResource(R.string.speaker_none_short)
                    else -> stringResource(R.string.speakers_online_of, online, list.size)
                }
                Text(status,
                    color = if (signedIn && (list.isEmpty() || online > 0)) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
                Text(stringResource(modeLabel(mode)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Rounded.NotificationsActive, null, tint = MaterialTheme.colorScheme.outline)
        }
    }
}

/**
 * Maps the value returned by AnnounceRoute.mode to a label resource; "phone" and "both" have their
 * own labels and every other value gets the speaker label.
 */
fun modeLabel(mode: String): Int = when (AnnounceRoute.mode(mode)) {
    "phone" -> R.string.mode_phone
    "both" -> R.string.mode_both
    else -> R.string.mode_speaker
}
