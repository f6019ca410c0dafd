package com.ixviria.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixviria.app.PaymentStore
import com.ixviria.app.R
import kotlinx.coroutines.delay

// The pieces every screen is laid out with, in the Brand palette through MaterialTheme.

/** The space around a screen's content. */
val screenPadding = PaddingValues(16.dp)

/** The activity behind a context, through any wrappers (Lang.wrap adds one); null outside one. */
fun Context.findActivity(): Activity? {
    var c: Context = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** Shown on the main thread, which a toast needs, whichever thread a screen's work resumed on. */
fun toast(c: Context, text: String) {
    val show = Runnable { Toast.makeText(c, text, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
}

fun toast(c: Context, res: Int) = toast(c, c.getString(res))

/** A counter that steps every [ms] while the screen is shown, to key re-reads of live state. */
@Composable
fun rememberTick(ms: Long): Int {
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(ms) {
        while (true) {
            delay(ms)
            tick++
        }
    }
    return tick
}

/** PaymentStore.version(), re-read each second, so screens keyed on it reload when payments change. */
@Composable
fun rememberStoreVersion(): Int {
    val tick = rememberTick(1000L)
    return remember(tick) { PaymentStore.version() }
}

/** The rounded card every screen lays out in; clickable when [onClick] is given. */
@Composable
fun PbCard(
    onClick: (() -> Unit)? = null,
    tint: Color = MaterialTheme.colorScheme.surfaceContainerLowest,
    padding: Dp = 16.dp,
    elevation: Dp = 1.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    val colors = CardDefaults.cardColors(containerColor = tint)
    val lift = CardDefaults.cardElevation(defaultElevation = elevation)
    if (onClick != null) {
        Card(onClick, Modifier.fillMaxWidth(), shape = shape, colors = colors, elevation = lift) {
            Column(Modifier.padding(padding), content = content)
        }
    } else {
        Card(Modifier.fillMaxWidth(), shape = shape, colors = colors, elevation = lift) {
            Column(Modifier.padding(padding), content = content)
        }
    }
}

/** An icon in a round tinted badge; [size] in dp. */
@Composable
fun IconBadge(
    icon: ImageVector,
    tint: Color = MaterialTheme.colorScheme.primary,
    background: Color = MaterialTheme.colorScheme.primaryContainer,
    size: Int = 40,
) {
    Box(Modifier.size(size.dp).background(background, CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size((size * 0.55f).dp), tint = tint)
    }
}

/** The status dot: green for on or online, the error colour for off. */
@Composable
fun Dot(color: Color, size: Dp = 10.dp) {
    Box(Modifier.size(size).background(color, CircleShape))
}

/** The top bar, with a back arrow when [onBack] is given. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PbTopBar(title: String, onBack: (() -> Unit)? = null) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back)) }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** One row of the Me menu, with its value on the right. */
@Composable
fun MenuRow(icon: ImageVector, title: String, value: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (value != null) {
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Icon(Icons.Rounded.ChevronRight, null, tint = MaterialTheme.colorScheme.outline)
    }
}

/** Confirm or cancel; the confirm button is in the error colour when [destructive]. */
@Composable
fun ConfirmDialog(
    title: String?,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ onDismiss(); onConfirm() }) {
                Text(confirmLabel, color = if (destructive) MaterialTheme.colorScheme.error else Color.Unspecified)
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = title?.let { { Text(it) } },
        text = { Text(message) },
    )
}

/** A small rounded label. */
@Composable
fun Tag(text: String, color: Color = MaterialTheme.colorScheme.onPrimaryContainer,
        background: Color = MaterialTheme.colorScheme.primaryContainer) {
    Text(text, Modifier.background(background, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1)
}

/** A label and its value on one line. */
@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun SectionTitle(title: String) {
    Text(title, Modifier.padding(start = 4.dp, top = 8.dp), fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium)
}

/** Wi-Fi or 4G, as the speaker connects. */
@Composable
fun NetworkTag(speaker: Speaker) {
    Tag(if (speaker.is4g()) "4G" else "Wi-Fi")
}

/** A speaker in a list: serial, online dot, network, and the battery or when it was last seen. */
@Composable
fun SpeakerCard(speaker: Speaker, onClick: () -> Unit) {
    val context = LocalContext.current
    PbCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Speaker)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.speaker_name, speaker.sn), fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(if (speaker.online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, 8.dp)
                    Spacer(Modifier.width(6.dp))
                    val status = when {
                        speaker.online -> stringResource(R.string.speaker_online) +
                            (speaker.battery?.let { " · $it%" } ?: "")
                        speaker.lastSeen > 0 -> stringResource(R.string.speaker_offline_since, Fmt.shortWhen(context, speaker.lastSeen))
                        else -> stringResource(R.string.speaker_offline)
                    }
                    Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            NetworkTag(speaker)
        }
    }
}

/** What kind of payment out a record is, from its category. */
fun outLabel(context: Context, record: PaymentStore.Record): String = context.getString(
    when (record.category) {
        "SENT" -> R.string.out_sent
        "PAYBILL" -> R.string.out_paybill
        "WITHDRAW" -> R.string.out_withdraw
        "AIRTIME" -> R.string.out_airtime
        else -> R.string.out_paid
    }
)

/** One payment row: who, when, the amount in or out, and the marks the record carries. */
@Composable
fun RecordLine(record: PaymentStore.Record, onClick: () -> Unit) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            val who = record.payer ?: if (record.spent()) outLabel(context, record) else stringResource(R.string.unknown_payer)
            Text(who, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(Fmt.shortWhen(context, record.`when`()) + if (record.spent()) " · " + outLabel(context, record) else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val error = MaterialTheme.colorScheme.error
                val errorBack = MaterialTheme.colorScheme.errorContainer
                if (record.fake()) Tag(stringResource(R.string.detail_fake), error, errorBack)
                if (record.needsCheck()) Tag(stringResource(when (record.announce) {
                    "late" -> R.string.ann_late_short
                    "missed" -> R.string.ann_missed_short
                    else -> R.string.ann_backup_short
                }), MaterialTheme.colorScheme.onTertiaryContainer, MaterialTheme.colorScheme.tertiaryContainer)
                if (!record.fake() && !record.counted) Tag(stringResource(R.string.not_counted),
                    MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.surfaceVariant)
                if (record.doubleChecked()) Tag(stringResource(R.string.double_checked_short))
            }
        }
        Text((if (record.spent()) "−" else "+") + Fmt.ksh(record.amountCents),
            color = when {
                record.fake() -> MaterialTheme.colorScheme.error
                record.spent() -> Brand.out
                else -> MaterialTheme.colorScheme.primary
            },
            fontWeight = FontWeight.SemiBold,
            textDecoration = if (record.fake()) TextDecoration.LineThrough else null)
    }
}
