/*
 * Shows a dialog that exports the records matched by a RecordsQuery, either by mailing them
 * through a share intent or by saving them to a document the user picks. A background count of
 * matching records gates both actions, and a shared busy flag locks the dialog while one export
 * runs. The mail path saves the typed address to Prefs, builds the intent with RecordExport off
 * the main thread and then starts it. The save path first asks the system for a target document
 * and only then writes the file through RecordExport.save.
 */
package com.ixviria.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixviria.app.PaymentStore
import com.ixviria.app.Prefs
import com.ixviria.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Dialog to mail or save the selected records as a spreadsheet. */
@Composable
fun ExportDialog(query: RecordsQuery, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { Prefs(context) }
    // Starts from the last saved address; the trimmed value is stored again each time Send is
    // pressed.
    var email by remember { mutableStateOf(prefs.exportEmail()) }
    // One flag for both export paths: while true it disables both buttons and Cancel, blocks
    // outside dismissal and shows the progress row.
    var busy by remember { mutableStateOf(false) }

    // How many records this selection holds; the buttons below stay off until it is known
    // and non-zero. The count query runs off the main thread.
    val count by produceState<Int?>(null, query) {
        value = withContext(Dispatchers.IO) {
            // The count is the size of the list returned with limit Int.MAX_VALUE, so every
            // matching record is loaded just to be counted.
            PaymentStore.get(context).list(query.filter(), 0L, null, Int.MAX_VALUE).size
        }
    }

    // The picker hands back null when the user backs out, and then nothing happens and the dialog
    // stays open.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri ->
        if (uri != null) {
            busy = true
            scope.launch {
                // RecordExport.save gives the number of rows written; any exception becomes -1, so
                // the failure toast shows and the dialog stays open.
                val rows = try { withContext(Dispatchers.IO) { RecordExport.save(context, query, uri) } }
                catch (e: Exception) { -1 }
                busy = false
                toast(context, if (rows >= 0) context.getString(R.string.export_saved, rows)
                               else context.getString(R.string.export_failed))
                // Zero rows counts as success here, so the dialog closes with a saved message.
                if (rows >= 0) onDismiss()
            }
        }
    }

    // The confirm slot is left empty because both actions are full-width buttons inside the text
    // area.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.cancel)) } },
        icon = {},
        title = { Text(stringResource(R.string.export_excel)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Type 1 selects the outgoing label and type 2 the all label; any other value, 0
                // for example, falls back to the incoming label.
                val typeLabel = stringResource(when (query.type) {
                    1 -> R.string.type_out
                    2 -> R.string.type_all
                    else -> R.string.type_in
                })
                val period = RecordExport.period(context, query)
                // While the count is unknown an ellipsis stands in for it.
                Text(stringResource(R.string.export_what, period, typeLabel, count?.toString() ?: "…"))
                if (query.toCheck) {
                    Text(stringResource(R.string.export_only_to_check), style = MaterialTheme.typography.bodySmall)
                }
                if (!prefs.showBalance()) {
                    Text(stringResource(R.string.export_no_balance), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }

                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.export_email)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done)
                )
                Spacer(Modifier.height(4.dp))

                // Unlike Save, Send sets busy before any work starts, because the intent is built
                // at once in the coroutine.
                Button(
                    onClick = {
                        prefs.setExportEmail(email.trim())
                        busy = true
                        scope.launch {
                            try {
                                // The intent is built on the IO dispatcher, but startActivity has
                                // to run back on the main thread after withContext returns.
                                val intent = withContext(Dispatchers.IO) { RecordExport.shareIntent(context, query, email) }
                                context.startActivity(intent)
                                // The dialog closes only after startActivity returns; if no app
                                // can handle the intent, the exception is caught below and the
                                // dialog stays open.
                                onDismiss()
                            } catch (e: Exception) {
                                toast(context, R.string.export_failed)
                            }
                            // Cleared after both success and failure, so the buttons come back if
                            // the dialog is still showing.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && (count ?: 0) > 0
                ) { Text(stringResource(R.string.export_send)) }
                // Busy is not set here; it only becomes true once the picker returns a document.
                OutlinedButton(
                    onClick = { saveLauncher.launch(RecordExport.fileName(context, query)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && (count ?: 0) > 0
                ) { Text(stringResource(R.string.export_save)) }
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.export_working))
                    }
                }
            }
        }
    )
}
