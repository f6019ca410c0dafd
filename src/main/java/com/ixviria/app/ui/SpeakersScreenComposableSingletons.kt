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
    val lambda_1743406525: @Composable () -> Unit = {
        PbTopBar(
            title = stringResource(R.string.speakers_title),
        )
    }

    /**
     * The RowScope receiver fits the row content slot of a button.
     */
    @JvmField
    val lambda1562699643: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.speaker_login_button),
        )
    }

    /**
     * The LazyItemScope receiver limits this to use as an item inside a lazy list.
     */
    @JvmField
    val lambda495579876: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            title = stringResource(R.string.speakers_list),
        )
    }

    /**
     * The reference to lambda_741441725 sits inside the lambda body, so it is read only when
     * composed, after the object has finished initializing. Reading it outside the body would
     * capture it before it is assigned, because it is declared further down.
     */
    @JvmField
    val lambda_579853440: @Composable LazyItemScope.() -> Unit = {
        PbCard(
            content = lambda_741441725,
        )
    }

    // Placeholder text shown inside the card when no speakers exist.
    @JvmField
    val lambda_741441725: @Composable ColumnScope.() -> Unit = {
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
    val lambda_1638973967: @Composable RowScope.() -> Unit = {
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
    val lambda_510014350: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.speaker_add_button),
        )
    }

    @JvmField
    val lambda2137590004: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cancel),
        )
    }

    @JvmField
    val lambda1771613369: @Composable () -> Unit = {
        Text(
            stringResource(R.string.speaker_add),
        )
    }

    @JvmField
    val lambda1276229002: @Composable () -> Unit = {
        Text(
            stringResource(R.string.speaker_add_hint),
        )
    }
}
