/*
 * A Compose visual transformation that styles every label range returned by Templates.labelRanges
 * while leaving the edited text itself untouched.
 */
package com.ixviria.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.ixviria.app.Templates

/** Shows the given labels in [style]; the underlying text is left unchanged. */
class LabelChips(
    private val labels: Array<String>,
    private val style: SpanStyle
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val b = AnnotatedString.Builder(text)
        for (r in Templates.labelRanges(text.text, labels)) {
            b.addStyle(style, r[0], r[1])
        }
        // The identity mapping is valid because only spans are added and the character count never
        // changes, so cursor and selection offsets line up.
        return TransformedText(b.toAnnotatedString(), OffsetMapping.Identity)
    }
}
