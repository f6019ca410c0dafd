package com.ixviria.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.Setup

/**
 * Permissions & setup checklist.
 */
@Composable
fun SetupScreen(firstRun: Boolean, onBack: (() -> Unit)?, onDone: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var refresh by remember { mutableIntStateOf(0) }
    // Adding refresh to the tick changes the remember keys at once after a permission result or a
    // settings jump, so the checklist does not wait for the next 1.5s tick to show the new state.
    val tick = rememberTick(1500L) + refresh                // re-read live state every 1.5s + on returns

    val smsOk = remember(tick) { Setup.smsGranted(context) }
    val notifOk = remember(tick) { Setup.notifGranted(context) }
    val batteryOk = remember(tick) { Setup.batteryOk(context) }
    val accessOk = remember(tick) { Setup.notificationAccess(context) }
    val volume = remember(tick) { Setup.mediaVolumePercent(context) }
    // MIUI SMS toggle: only on Xiaomi; falls back to whether the permission page was visited when unreadable
    val miuiSmsState = remember(tick) {
        // Null means the MIUI step is hidden; a null from xiaomiSmsAllowed means the toggle could
        // not be read, so the visited flag stands in for it.
        if (Setup.isXiaomi()) (Setup.xiaomiSmsAllowed(context) ?: prefs.smsPermPageVisited()) else null
    }

    val smsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // If permanently denied, jump straight to this app's settings page.
        val activity = context.findActivity()
        // When SMS is still denied and no rationale is to be shown, the system dialog will not
        // appear again, so the user is sent to the app details page instead.
        if (!Setup.smsGranted(context) && activity != null &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)
        ) Setup.openAppDetails(context)
        // Listening starts only once the SMS permission is actually held, checked again after the
        // result rather than trusted from the callback.
        if (Setup.smsGranted(context)) SignedIn.startListening(context)
        refresh++
    }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refresh++ }

    Scaffold(
        topBar = { PbTopBar(title = stringResource(R.string.setup_title), onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inset ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inset)
                .verticalScroll(rememberScrollState())
                .padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.setup_intro),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp),
            )

            // Step numbers are counted as steps are drawn, so hiding the MIUI, notification or
            // vivo steps leaves no gaps in the numbering.
            var n = 1
            Step(n++, stringResource(R.string.step_sms_title),
                stringResource(R.string.step_sms_detail), smsOk, stringResource(R.string.btn_allow)) {
                smsLauncher.launch(Setup.SMS_PERMISSIONS)
            }

            if (miuiSmsState != null) {
                Step(n++, stringResource(R.string.step_miui_title),
                    stringResource(R.string.step_miui_detail), miuiSmsState, stringResource(R.string.btn_open)) {
                    // An Activity is preferred when one can be found; the plain context is only
                    // the fallback.
                    Setup.openXiaomiPermissions(context.findActivity() ?: context)
                }
            }

            // POST_NOTIFICATIONS is a runtime permission only from API 33, so the step is not
            // shown below that.
            if (Build.VERSION.SDK_INT >= 33) {
                Step(n++, stringResource(R.string.step_notif_title),
                    stringResource(R.string.step_notif_detail), notifOk, stringResource(R.string.btn_allow)) {
                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            Step(n++, stringResource(R.string.step_battery_title),
                stringResource(R.string.step_battery_detail), batteryOk, stringResource(R.string.btn_open)) {
                Setup.openBattery(context)
            }

            Step(n++, stringResource(R.string.step_autostart_title),
                stringResource(R.string.step_autostart_detail), prefs.autostartVisited(), stringResource(R.string.btn_open)) {
                Setup.openAutostart(context)
                // The bump re-reads the visited flag so the step turns done right away.
                refresh++
            }

            if (Setup.isVivo()) {
                Step(n++, stringResource(R.string.step_vivo_power_title),
                    stringResource(R.string.step_vivo_power_detail), prefs.vivoPowerVisited(), stringResource(R.string.btn_open)) {
                    Setup.openVivoPower(context)
                    refresh++
                }
                Step(n++, stringResource(R.string.step_vivo_lock_title),
                    stringResource(R.string.step_vivo_lock_detail), prefs.vivoLocked(),
                    if (prefs.vivoLocked()) null else stringResource(R.string.btn_locked)) {
                    prefs.setVivoLocked(); refresh++
                }
            }

            Step(n++, stringResource(R.string.step_listener_title),
                stringResource(R.string.step_listener_detail), accessOk, stringResource(R.string.btn_open), optional = true) {
                Setup.openNotificationAccess(context)
            }

            Step(n++, stringResource(R.string.step_volume_title),
                stringResource(R.string.step_volume_detail, volume), volume >= 50, stringResource(R.string.btn_set_volume)) {
                Setup.setMediaVolume(context, 0.8f)
                refresh++
            }

            Button(
                onClick = {
                    if (Setup.smsGranted(context)) {
                        SignedIn.startListening(context)
                        onDone()
                    } else {
                        smsLauncher.launch(Setup.SMS_PERMISSIONS)
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text(stringResource(if (firstRun) R.string.setup_go else R.string.setup_done)) }
        }
    }
}

@Composable
private fun Step(
    number: Int,
    title: String,
    detail: String,
    done: Boolean,
    label: String?,
    optional: Boolean = false,
    onAction: () -> Unit,
) {
    PbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(
                        if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A finished step shows a check mark in place of its number.
                if (done) {
                    Icon(Icons.Rounded.Check, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = Color.White)
                } else {
                    Text(number.toString(), color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            if (optional) Tag(stringResource(R.string.optional))
        }
        Text(detail, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp))
        if (label != null) {
            // A finished step keeps its action as an outlined button so the settings page can
            // still be reopened.
            if (done) {
                OutlinedButton(onClick = onAction, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { Text(label) }
            } else {
                Button(onClick = onAction, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { Text(label) }
            }
        }
    }
}
