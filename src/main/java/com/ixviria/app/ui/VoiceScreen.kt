/*
 * Builds the voice settings screen, which covers announcement language, sentence template and
 * speech speed. Each value is read from Prefs on entry and written back when the user commits a
 * choice. The custom sentence is edited in a display form where each variable appears as its label
 * text. On every recomposition that draft is converted to the stored key form with
 * Templates.fromDisplay, and the key form is what gets validated, previewed and saved. Every edit
 * to the field passes through keepLabelsWhole, which widens or moves the edit so a label changes
 * only as a whole. Previews are sent to AnnouncerService as a PREVIEW intent.
 */
package com.ixviria.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixviria.app.AnnouncerService
import com.ixviria.app.Prefs
import com.ixviria.app.R
import com.ixviria.app.Templates

/**
 * Voice — announcement language, the sentence template (a preset, or a custom sentence with
 * insertable variable labels) and speech speed. Variable labels render as chips in the field
 * and are edited as a whole, never leaving broken half-tags.
 */
@Composable
fun VoiceScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered across recompositions, so every handler below writes through the same Prefs
    // instance.
    val prefs = remember { Prefs(ctx) }

    var lang by remember { mutableStateOf(prefs.languageOrDefault()) }
    // Keyed on lang: switching language loads the saved template for the new language, and
    // presets, isCustom and custom reset with it because they share that key.
    var template by remember(lang) { mutableStateOf(prefs.template(lang)) }
    val presets = remember(lang) { Templates.presets(lang).toList() }
    // Starts as custom when the stored template is not a preset; afterwards it only changes
    // through an explicit choice.
    var isCustom by remember(lang) { mutableStateOf(template !in presets) }
    // Held in state while dragging and written to Prefs only when a drag ends.
    var speed by remember { mutableFloatStateOf(prefs.speechRate()) }

    // Editor works over the user-facing label form; stored templates use keys.
    val brackets = stringResource(R.string.var_brackets)
    // The same label array goes to toDisplay, fromDisplay, labelRanges, keepLabelsWhole and
    // LabelChips, so all of them work from one set of labels.
    val variables = arrayOf(
        R.string.var_amount, R.string.var_name, R.string.var_time, R.string.var_count, R.string.var_total,
    ).map { String.format(brackets, ctx.getString(it)) }.toTypedArray()
    // Keyed on lang only, so the draft survives recomposition but is rebuilt from the saved
    // template after a language switch.
    var custom by remember(lang) {
        mutableStateOf(TextFieldValue(Templates.toDisplay(template, variables)))
    }
    // Key-form text derived from the field; this is the text that is validated, sampled, previewed
    // and saved.
    val customTemplate = Templates.fromDisplay(custom.text, variables)
    // The checks run on the stored key form, so the 80-character cap counts keys rather than the
    // label text shown in the field; a null result means the draft may be previewed and used.
    val customError = when {
        customTemplate.isBlank() -> stringResource(R.string.voice_err_empty)
        customTemplate.length > 80 -> stringResource(R.string.voice_err_long)
        else -> null
    }

    /** Adopt a template (preset or custom) and save it for the current language. */
    fun setTemplate(tpl: String) {
        // Updates the screen state and persists the template under the language that is current at
        // the moment of the call.
        template = tpl
        prefs.setTemplate(lang, tpl)
    }

    /** Has the announcer speak [text]; a toast tells when that fails. */
    fun previewSentence(context: Context, text: String) {
        // An exception from sending the preview intent is caught here and reported with a toast
        // instead of leaving the click handler.
        try {
            AnnouncerService.send(context, Intent(AnnouncerService.PREVIEW).putExtra("text", text))
        } catch (e: Exception) {
            toast(context, R.string.preview_fail)
        }
    }

    Scaffold(
        topBar = { PbTopBar(stringResource(R.string.voice_title), onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.voice_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 4.dp),
            )

            // Language — changing it reloads the voice on the spot.
            PbCard {
                Text(
                    stringResource(R.string.voice_language),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // One segment per entry of Templates.LANGS; LANG_LABELS is read with the same
                    // index i, so both lists must keep the same length and order.
                    Templates.LANGS.forEachIndexed { i, code ->
                        SegmentedButton(
                            selected = lang == code,
                            onClick = {
                                if (lang != code) {
                                    // A tap on the language that is already selected does nothing;
                                    // otherwise state and Prefs are updated first, and reloadVoice
                                    // is called after the new language is stored.
                                    lang = code
                                    prefs.setLanguage(code)
                                    SignedIn.reloadVoice(ctx)
                                }
                            },
                            shape = SegmentedButtonDefaults.itemShape(i, Templates.LANGS.size),
                            label = { Text(Templates.LANG_LABELS[i], maxLines = 1) },
                        )
                    }
                }
                // Warns when the voice for this language is not available and a fallback is used.
                if (prefs.voiceFallback()) {
                    // voiceFallback is read from Prefs during composition and is not held in this
                    // screen's state.
                    Text(
                        stringResource(R.string.warn_voice),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

            // Sentence style — pick a preset, or write your own.
            PbCard(elevation = 0.dp) {
                Text(
                    stringResource(R.string.voice_sentence),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                )
                Text(
                    stringResource(R.string.voice_sentence_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 6.dp),
                )
                // A preset row shows as selected only outside custom mode and only when it equals
                // the saved template; choosing one saves it at once and overwrites the custom
                // draft with that preset's display form.
                presets.forEach { preset ->
                    SentenceOption(
                        selected = !isCustom && template == preset,
                        text = Templates.sample(preset, lang),
                        onClick = {
                            isCustom = false
                            setTemplate(preset)
                            custom = TextFieldValue(Templates.toDisplay(preset, variables))
                        },
                        onPlay = { previewSentence(ctx, Templates.sample(preset, lang)) },
                    )
                }
                // Choosing custom saves nothing, and the saved template stays until Use; any
                // earlier unsaved draft is discarded, and the box is refilled with the cursor
                // placed at the end of the text.
                SentenceOption(
                    selected = isCustom,
                    text = stringResource(R.string.voice_custom),
                    onClick = {
                        isCustom = true
                        // Starting custom seeds the box from whatever sentence is active.
                        custom = TextFieldValue(
                            Templates.toDisplay(template, variables),
                            selection = TextRange(Templates.toDisplay(template, variables).length),
                        )
                    },
                    onPlay = null,
                )

                // The editor is shown only in custom mode, while the custom draft keeps its value
                // when hidden.
                if (isCustom) {
                    Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                        // Style passed to LabelChips, the field's visual transformation; the value
                        // itself stays plain display text, so selections and keepLabelsWhole work
                        // on raw characters.
                        val labelStyle = SpanStyle(
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            background = MaterialTheme.colorScheme.primaryContainer,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Every change, whether typing, deleting, pasting or moving the cursor, is
                        // passed to keepLabelsWhole together with the current custom value, so the
                        // diff is taken against what is on screen.
                        OutlinedTextField(
                            value = custom,
                            onValueChange = { next -> custom = keepLabelsWhole(custom, next, variables) },
                            prefix = { Icon(Icons.Default.Edit, contentDescription = null) },
                            supportingText = {
                                Text(
                                    customError
                                        ?: stringResource(R.string.voice_example,
                                            Templates.sample(customTemplate, lang)),
                                )
                            },
                            isError = customError != null,
                            visualTransformation = LabelChips(variables, labelStyle),
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                        )
                        Text(
                            stringResource(R.string.voice_insert),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                        )
                        // Example: if a label spans positions 4 to 12 and the cursor is at 6, pos
                        // moves to 12 and the tag goes after the label; a cursor exactly at 4 or
                        // 12 counts as outside and stays put, and the new cursor lands just after
                        // the inserted tag.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Insert at the cursor, stepped out of any label it sits inside so
                            // a chip is never torn in half.
                            variables.forEach { tag ->
                                AssistChip(
                                    onClick = {
                                        val t = custom.text
                                        var pos = custom.selection.end.coerceIn(0, t.length)
                                        for (r in Templates.labelRanges(t, variables))
                                            if (pos in (r[0] + 1) until r[1]) pos = r[1]
                                        custom = TextFieldValue(
                                            t.substring(0, pos) + tag + t.substring(pos),
                                            selection = TextRange(pos + tag.length),
                                        )
                                    },
                                    label = { Text(tag) },
                                    leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
                                )
                            }
                        }
                        // The check runs on the stored key form, so the note appears whenever the
                        // draft uses the name variable, however its label is displayed.
                        if ("{name}" in customTemplate) {
                            Text(
                                stringResource(R.string.name_privacy),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        // Preview is enabled for any valid draft, while Use also requires the
                        // draft to differ from the saved template, so re-saving identical text is
                        // not offered.
                        Row(
                            Modifier.fillMaxWidth().padding(top = 8.dp),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            // Preview speaks a sample of the draft, even before Use.
                            TextButton(
                                onClick = { previewSentence(ctx, Templates.sample(customTemplate, lang)) },
                                enabled = customError == null,
                            ) { Text(stringResource(R.string.voice_preview)) }
                            Spacer(Modifier.width(8.dp))
                            Button(
                                onClick = {
                                    setTemplate(customTemplate)
                                    toast(ctx, R.string.saved)
                                },
                                enabled = customError == null && customTemplate != template,
                            ) { Text(stringResource(R.string.voice_use)) }
                        }
                    }
                }
            }

            // Speed.
            PbCard {
                // With steps = 7 the slider gets seven stops between its ends, which gives nine
                // positions 0.1 apart from 0.6 to 1.4; once a drag ends, the rate is saved and the
                // voice reloaded.
                Text(
                    stringResource(R.string.speed),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                )
                // Persist at the end of the drag, not every step — onValueChange fires continuously.
                Slider(
                    value = speed,
                    onValueChange = { speed = it },
                    valueRange = 0.6f..1.4f,
                    steps = 7,
                    onValueChangeFinished = {
                        prefs.setSpeechRate(speed)
                        SignedIn.reloadVoice(ctx)
                    },
                )
                // Three equal-weight captions sit under the slow end, the midpoint 1.0 and the
                // fast end of the slider.
                Row {
                    Text(stringResource(R.string.speed_slow), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                    Text(stringResource(R.string.speed_normal), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f))
                    Text(stringResource(R.string.speed_fast), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f))
                }
            }

            Button(
                // Speaks the selected preset or the editor's unsaved draft.
                onClick = {
                    previewSentence(ctx,
                        Templates.sample(if (isCustom) customTemplate else template, lang))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.voice_preview)) }
        }
    }
}

/**
 * Applies an edit so that variable labels are never split: an edit touching a label replaces
 * the whole label, and typing inside one lands right after it.
 */
fun keepLabelsWhole(old: TextFieldValue, next: TextFieldValue, labels: Array<String>): TextFieldValue {
    // A change that moves only the cursor or selection, with the text left the same, returns next
    // untouched, so the caret may still rest inside a label.
    val before = old.text
    val after = next.text
    if (before != after) {
        // Common prefix and suffix bound the edited span [start, end) of the old text.
        var start = 0
        // Worked example: old text of 10 characters with a label at 3 until 9, where deleting the
        // character at index 8 stops the prefix scan at start = 8.
        while (start < before.length && start < after.length && before[start] == after[start]) start++
        var tail = 0
        // The suffix length is capped by what remains after the prefix in both strings, so the two
        // never overlap and end is never below start; in the example the last characters match,
        // tail = 1 and end = 9.
        while (tail < before.length - start && tail < after.length - start &&
            before[before.length - 1 - tail] == after[after.length - 1 - tail]) tail++
        val end = before.length - tail
        // Text that replaced before[start, end); it is empty for a pure deletion, as in the
        // example.
        val inserted = after.substring(start, after.length - tail)
        var from = start
        var to = end
        // Ranges come from the old text, so from and to index into before; each r is used as a
        // start and an exclusive end.
        for (r in Templates.labelRanges(before, labels)) {
            // For a replacement or deletion, any label the span overlaps is taken whole, and
            // several overlapped labels widen the span to cover all of them. In the example the
            // label 3 to 9 overlaps 8 to 9, so from = 3, to = 9, and the result is before[0, 3)
            // plus before[9, 10) with the cursor at 3.
            if (end > start && r[0] < end && r[1] > start) {
                from = minOf(from, r[0])
                to = maxOf(to, r[1])
            } else if (end == start && r[0] < start && start < r[1]) {
                from = r[1]
                to = from
            }
        }
        // The value is rebuilt only when the span actually moved, and the rebuilt value keeps just
        // a collapsed cursor after the inserted text; otherwise next is returned with its own
        // selection and composition.
        if (from != start || to != end) {
            val text = before.substring(0, from) + inserted + before.substring(to)
            return TextFieldValue(text, selection = TextRange(from + inserted.length))
        }
    }
    return next
}

/** One radio row of the sentence list; [onPlay], when given, adds a button that plays it. */
@Composable
fun SentenceOption(selected: Boolean, text: String, onClick: () -> Unit, onPlay: (() -> Unit)?) {
    // The whole row is one selectable element with the radio role, and the RadioButton gets a null
    // onClick, so taps are handled once, by the row.
    Column {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = null)
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text take the remaining width, which keeps the optional play
            // button at the right edge.
            Text(
                text,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
            )
            if (onPlay != null) {
                // The play button has its own click handler, so pressing it previews the sentence
                // without selecting the row.
                IconButton(onClick = onPlay) {
                    Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.voice_preview))
                }
            }
        }
    }
}
