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
    internal object VoiceScreen {
        // Content of the save button.
        @JvmField
        var lambda209519590: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.save))
        }

        /**
         * The field is a public, mutable var, so this getter returns whatever lambda is assigned
         * at the time of the call, not necessarily the initial one.
         */
        internal fun getLambda209519590(): @Composable RowScope.() -> Unit {
            return lambda209519590
        }

        // Content of the large listen button.
        @JvmField
        var lambda459481515: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Rounded.PlayArrow,
                null,
                Modifier.size(20.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.listen))
        }

        /**
         * The icon has a null description because the listen text in the same row already labels
         * the button. This variant uses 20dp plus a 6dp gap, and the small one uses 18dp plus 4dp.
         */
        internal fun getLambda459481515(): @Composable RowScope.() -> Unit {
            return lambda459481515
        }

        // Content of the small listen text button.
        @JvmField
        var lambda1740311079: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Rounded.PlayArrow,
                null,
                Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text(stringResource(R.string.listen))
        }

        internal fun getLambda1740311079(): @Composable RowScope.() -> Unit {
            return lambda1740311079
        }

        // Listen icon tinted with the primary color.
        @JvmField
        var lambda705541102: @Composable () -> Unit = {
            Icon(
                Icons.Rounded.PlayArrow,
                stringResource(R.string.listen),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        /**
         * Unlike the row variants, this icon carries the listen string as its content description,
         * because nothing beside it labels it for accessibility services.
         */
        internal fun getLambda705541102(): @Composable () -> Unit {
            return lambda705541102
        }

        // App name in the primary color.
        @JvmField
        var lambda2127142993: @Composable () -> Unit = {
            Text(
                "IxviRia! ",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * The name is a literal, not a string resource, so it stays the same in every locale. The
         * trailing space is part of the text, so trimming it changes the spacing wherever it is
         * shown.
         */
        internal fun getLambda2127142993(): @Composable () -> Unit {
            return lambda2127142993
        }

        // Leading "add" icon for an assist chip.
        @JvmField
        var lambda555586573: @Composable () -> Unit = {
            Icon(
                Icons.Rounded.Add,
                null,
                Modifier.size(AssistChipDefaults.IconSize),
            )
        }

        /**
         * The icon is sized by AssistChipDefaults.IconSize, so it tracks the chip's own icon size.
         */
        internal fun getLambda555586573(): @Composable () -> Unit {
            return lambda555586573
        }
    }
}
