/*
 * Holds ready-made composable lambdas for the voice screen: the contents of the save and listen
 * buttons, a primary-tinted listen icon, the app name text and a leading icon for an assist chip.
 * Each piece is stored once in a mutable field and read through a matching internal getter, so
 * callers reuse the same lambda object rather than building a new one each time.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixviria.app.R

/**
 * Shared composable lambdas used by the voice screen.
 */
object ComposableSingletons {
    /**
     * Each field here is a var exposed as a plain JVM field and through an internal getter; both
     * read the same storage, so assigning a new lambda changes what every later getter call
     * returns.
     */
    internal object VoiceScreen {
        // Content of the save button.
        @JvmField
        var saveButtonContent: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.save))
        }

        /**
         * Returns whatever lambda the field holds at call time, not the one set at initialization.
         */
        internal fun getSaveButtonContent(): @Composable RowScope.() -> Unit {
            return saveButtonContent
        }

        // Content of the large listen button.
        @JvmField
        var listenButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Rounded.PlayArrow,
                null,
                Modifier.size(20.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.listen))
        }

        /**
         * The large variant uses a 20dp icon with a 6dp gap. The icon has no content description;
         * the Text beside it supplies the label.
         */
        internal fun getListenButtonContent(): @Composable RowScope.() -> Unit {
            return listenButtonContent
        }

        // Content of the small listen text button.
        @JvmField
        var smallListenButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Rounded.PlayArrow,
                null,
                Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text(stringResource(R.string.listen))
        }

        /**
         * The small variant shrinks the same layout to an 18dp icon with a 4dp gap.
         */
        internal fun getSmallListenButtonContent(): @Composable RowScope.() -> Unit {
            return smallListenButtonContent
        }

        // Listen icon tinted with the primary color.
        @JvmField
        var listenIcon: @Composable () -> Unit = {
            Icon(
                Icons.Rounded.PlayArrow,
                stringResource(R.string.listen),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        /**
         * There is no RowScope receiver and no Text beside the icon, so the icon carries the
         * listen string as its description; the tint is read from the theme when composed.
         */
        internal fun getListenIcon(): @Composable () -> Unit {
            return listenIcon
        }

        // App name in the primary color.
        @JvmField
        var appName: @Composable () -> Unit = {
            Text(
                "IxviRia! ",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * The name is a literal, trailing space included, rather than a string resource.
         */
        internal fun getAppName(): @Composable () -> Unit {
            return appName
        }

        // Leading "add" icon for an assist chip.
        @JvmField
        var addChipIcon: @Composable () -> Unit = {
            Icon(
                Icons.Rounded.Add,
                null,
                Modifier.size(AssistChipDefaults.IconSize),
            )
        }

        /**
         * AssistChipDefaults.IconSize sizes the icon to the chip's standard leading-icon size.
         */
        internal fun getAddChipIcon(): @Composable () -> Unit {
            return addChipIcon
        }
    }
}
