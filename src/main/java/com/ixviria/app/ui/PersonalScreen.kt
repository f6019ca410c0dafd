/*
 * Lists the people marked personal in the payment store and lets each one be unmarked after a
 * confirmation. The list is read again from PaymentStore whenever the store's version changes, so
 * the screen needs no refresh step of its own after an unmark. removing holds the one person
 * awaiting confirmation, and the dialog is drawn only while it is non-null. The dialog is handed
 * one action that unmarks that person's key and one that clears removing.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixviria.app.PaymentStore
import com.ixviria.app.R

/** The people whose payments are personal and so not counted; each can be taken off the list. */
@Composable
fun PersonalScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val storeVersion = rememberStoreVersion()
    // Read again whenever the store changes, which removing someone does.
    val people = remember(storeVersion) { PaymentStore.get(context).personalList() }
    var removing by remember { mutableStateOf<PaymentStore.Person?>(null) }

    Scaffold(topBar = { PbTopBar(stringResource(R.string.personal_title), onBack) },
        containerColor = MaterialTheme.colorScheme.background) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = screenPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Text(stringResource(R.string.personal_explain), Modifier.padding(horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // The explanation item stays above the empty card, so even an empty list still says
            // what the screen is for.
            if (people.isEmpty()) {
                item { PbCard { Text(stringResource(R.string.personal_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
            }
            // Rows are keyed by the person's store key, so removing one row does not shift item
            // state onto a different person.
            items(people, key = { it.key }) { p ->
                PbCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The first line shows the name, then the phone, then an empty string.
                            // The phone gets a second line of its own only when a name took the
                            // first line, so it never shows twice.
                            Text(p.name ?: p.phone ?: "", fontWeight = FontWeight.SemiBold)
                            if (p.name != null && p.phone != null) {
                                Text(p.phone, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        IconButton({ removing = p }) { Icon(Icons.Rounded.Close, stringResource(R.string.person_remove)) }
                    }
                }
            }
        }
    }

    // The question names the person the same way the row does. The unmark uses p.key, the same key
    // the row was built with.
    removing?.let { p ->
        ConfirmDialog(null, stringResource(R.string.personal_remove_q, p.name ?: p.phone ?: ""),
            stringResource(R.string.person_remove), { PaymentStore.get(context).unmarkPersonal(p.key) },
            { removing = null }, true)
    }
}
