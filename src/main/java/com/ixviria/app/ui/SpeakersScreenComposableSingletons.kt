package com.ixviria.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixviria.app.R

// Shared composable lambdas used by the speakers screen.
object SpeakersScreenComposableSingletons {
    @JvmField
    val topBar: @Composable () -> Unit = {
        PbTopBar(
            title = stringResource(R.string.speakers_title),
        )
    }

    /**
     * The RowScope receiver fits the row content slot of a button.
     */
    @JvmField
    val signInButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.speaker_login_button),
        )
    }

    /**
     * The LazyItemScope receiver limits this to use as an item inside a lazy list.
     */
    @JvmField
    val listTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            title = stringResource(R.string.speakers_list),
        )
    }

    /**
     * The reference to emptyText sits inside the lambda body, so it is read only when
     * composed, after the object has finished initializing. Reading it outside the body would
     * capture it before it is assigned, because it is declared further down.
     */
    @JvmField
    val emptyItem: @Composable LazyItemScope.() -> Unit = {
        PbCard(
            content = emptyText,
        )
    }

    // Placeholder text shown inside the card when no speakers exist.
    @JvmField
    val emptyText: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.speaker_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The icon has no content description, so accessibility services read only the label. It is
     * 18dp with an 8dp gap before the text.
     */
    @JvmField
    val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )

        Spacer(
            modifier = Modifier.width(8.dp),
        )

        Text(stringResource(R.string.speaker_add))
    }

    @JvmField
    val addConfirmContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.speaker_add_button),
        )
    }

    @JvmField
    val cancelContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cancel),
        )
    }

    @JvmField
    val addDialogTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.speaker_add),
        )
    }

    @JvmField
    val serialLabel: @Composable () -> Unit = {
        Text(
            stringResource(R.string.speaker_add_hint),
        )
    }
}
