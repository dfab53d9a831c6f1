package com.allavel.launcher.features.cloud.files

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.WrapText
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.features.cloud.api.RemotePaths
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.features.hosting.cloud.CloudErrorBanner
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-app text/code editor for the Cloud Files area: a text buffer with
 * ctrl+s save and a leave-guard for unsaved edits, find (searching from the
 * caret, wrapping around, with a no-match state), a word-wrap toggle and
 * syntax highlighting.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FileEditorScreen(
    context: FeatureContext,
    apiId: String,
    path: String,
    knownSize: Long?,
    panelOnly: Boolean,
) {
    val services = context.services
    val scope = rememberCoroutineScope()
    // Keyed on apiId and path so another file gets a fresh view model. The !! throws if this
    // backend has no files service.
    val vm = remember(apiId, path) {
        EditorViewModel(
            services.hosting.manage.backendsFor(panelOnly).files!!,
            apiId,
            RemotePaths.require(path),
        )
    }
    // With no known size, Long.MAX_VALUE is passed. Retry uses the same fallback so both loads
    // behave alike.
    LaunchedEffect(vm) { vm.load(knownSize ?: Long.MAX_VALUE) }
    val state by vm.state.collectAsState()
    val saving by vm.saving.collectAsState()
    val name = RemotePaths.name(path)

    // Equality with the loaded original is the dirty check; `remember(state)`
    // resets the buffer when a new state lands.
    val original = (state as? EditorViewModel.State.Ready)?.original
    // While not Ready, original is null and the buffer starts as an empty string.
    val value = remember(state) { mutableStateOf(TextFieldValue(original.orEmpty())) }
    // Dirty is false whenever state is not Ready, so save, revert and the leave-guard are all
    // inactive while loading, failed or refused.
    val dirty = original != null && value.value.text != original
    // Word wrap is on by default: lines wrap and the view scrolls
    // vertically only. Off adds horizontal scrolling.
    val wrap = remember { mutableStateOf(true) }
    // Find (ctrl+F): a field shown above the editor that selects the next
    // match, searching from the caret and wrapping around, with an
    // explicit not-found state.
    val finding = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // The query field clears this on every edit, so the error only ever describes the last search
    // run.
    val noMatch = remember { mutableStateOf(false) }
    // Set only by the pop guard and cleared by dismissing the dialog. Confirming leaves the screen
    // instead.
    val confirmLeave = remember { mutableStateOf(false) }
    // The editor body and the find field carry their own FocusRequesters
    // so Find can hand focus to the field on open (and back to the buffer
    // on a match).
    val editorFocus = remember { FocusRequester() }
    val findFocus = remember { FocusRequester() }

    // Leave-guard: back / Esc with unsaved edits shows the discard modal
    // instead of leaving.
    DisposableEffect(dirty) {
        // The guard returns false to block the pop after raising the discard modal. A null guard
        // lets pops through.
        context.navigator.popGuard =
            if (dirty) {
                {
                    confirmLeave.value = true
                    false
                }
            } else {
                null
            }
        // Runs before each re-key on dirty as well as on leaving, so the previous guard is cleared
        // before the new one is set.
        onDispose { context.navigator.popGuard = null }
    }
    // The content column fills the stage slot; the editor grows to fill
    // the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = if (context.windowSize.isCompact) 16.dp else 28.dp,
                vertical = 20.dp,
            )
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    event.isCtrlPressed &&
                    event.key == Key.S
                ) {
                    // The key event is consumed even when nothing is saved, so ctrl+S never
                    // reaches the text field. The saving check stops a second save from starting
                    // while one is running.
                    if (dirty && !saving) scope.launch { services.notifier.showResult(vm.save(value.value.text)) }
                    true
                } else if (event.type == KeyEventType.KeyDown &&
                    event.isCtrlPressed &&
                    event.key == Key.F
                ) {
                    // ctrl+F opens find.
                    finding.value = true
                    true
                } else {
                    // Every other key falls through to the text field.
                    false
                }
            },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(title = CloudFilesStrings.editorTitle(name), subtitle = "/$path", navigator = context.navigator)
        // Binding state to s lets the branches smart-cast to each State subtype.
        when (val s = state) {
            EditorViewModel.State.Loading -> LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.extended.accent,
            )

            is EditorViewModel.State.Failed ->
                CloudErrorBanner(s.error, onRetry = { scope.launch { vm.load(knownSize ?: Long.MAX_VALUE) } })

            is EditorViewModel.State.Refused ->
                EmptyState(Icons.Outlined.Block, name, s.reason.text())

            is EditorViewModel.State.Ready -> {
                // Toolbar: Save wears the accent; the toggles are
                // selectable filter chips.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(
                        onClick = {
                            if (dirty && !saving) scope.launch { services.notifier.showResult(vm.save(value.value.text)) }
                        },
                        enabled = dirty && !saving,
                        colors = accentButtonColors(),
                    ) {
                        Icon(Icons.Outlined.Save, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (saving) CloudFilesStrings.saving() else CloudFilesStrings.save())
                    }
                    // A fresh TextFieldValue puts the caret at the start and clears any selection.
                    OutlinedButton(onClick = { value.value = TextFieldValue(s.original) }, enabled = dirty) {
                        Text(CloudFilesStrings.revert())
                    }
                    FilterChip(
                        selected = wrap.value,
                        onClick = { wrap.value = !wrap.value },
                        label = { Text(CloudFilesStrings.wrap()) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.WrapText, null) },
                    )
                    FilterChip(
                        selected = finding.value,
                        onClick = { finding.value = !finding.value },
                        label = { Text(CloudFilesStrings.find()) },
                        leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    )
                    if (dirty) {
                        // The empty onClick makes this chip a status badge only.
                        AssistChip(
                            onClick = {},
                            label = { Text(CloudFilesStrings.unsaved()) },
                            leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                        )
                    }
                    // Lines are counted as newlines plus one, so an empty buffer shows 1 and
                    // "a\nb\n" shows 3.
                    Text(
                        text = CloudFilesStrings.lines(value.value.text.count { it == '\n' } + 1) +
                            " · " + CloudFilesStrings.shortcuts(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (finding.value) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = {
                                query.value = it
                                noMatch.value = false
                            },
                            singleLine = true,
                            // Enter finds the next match (wrapping) and
                            // hands focus back to the editor so the user
                            // continues editing where the match selected.
                            modifier = Modifier
                                .widthIn(max = 360.dp)
                                .focusRequester(findFocus)
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                        // Enter is consumed so the single-line field does not
                                        // handle it as well.
                                        findNext(editorFocus, query, value, noMatch)
                                        true
                                    } else {
                                        false
                                    }
                                },
                            isError = noMatch.value,
                            supportingText = if (noMatch.value) {
                                { Text(CloudFilesStrings.noMatch()) }
                            } else {
                                null
                            },
                            label = { Text(CloudFilesStrings.find()) },
                        )
                        // The button also finds the next match.
                        OutlinedButton(onClick = { findNext(editorFocus, query, value, noMatch) }) {
                            Text(CloudFilesStrings.findNext())
                        }
                    }
                    // Opening Find drops the cursor straight in the query
                    // field so it's ready to type. Runs only when the
                    // field first composes, not on every keystroke.
                    LaunchedEffect(Unit) { runCatching { findFocus.requestFocus() } }
                }
                // Keyword/string/comment highlighting via a
                // VisualTransformation with in-memory token colors.
                val colors = SyntaxColors(
                    MaterialTheme.extended.accent,
                    MaterialTheme.colorScheme.tertiary,
                    MaterialTheme.extended.logWarn,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    MaterialTheme.colorScheme.primary,
                    MaterialTheme.extended.logWarn,
                    MaterialTheme.extended.logError,
                )
                // The language is chosen from the file name alone and recomputed only when the
                // name changes.
                val language = remember(name) { EditorRules.language(name) }
                val highlighted = remember { mutableStateOf<AnnotatedString?>(null) }
                // Keyed on the text, so each keystroke cancels the previous highlight job and
                // starts a new one on Dispatchers.Default, keeping the UI thread free.
                LaunchedEffect(value.value.text, language, colors) {
                    // Text at or below EditorRules.MAX_HIGHLIGHT_CHARS is highlighted. Above that,
                    // the null result makes the editor show plain text.
                    highlighted.value = if (value.value.text.length <= EditorRules.MAX_HIGHLIGHT_CHARS) {
                        withContext(Dispatchers.Default) {
                            SyntaxHighlighter.highlight(value.value.text, language, colors)
                        }
                    } else {
                        null // huge file: plain text while editing
                    }
                }
                // Remembered without keys because the lambda reads highlighted.value each time it
                // runs, so one transformation instance keeps picking up new colors.
                val transformation = remember {
                    SyntaxHighlighter.transformation { highlighted.value }
                }
                // The buffer fills whatever vertical room the screen
                // leaves (no fixed height) and grows with the window;
                // with wrap off, wide content scrolls horizontally.
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                ) {
                    val verticalScroll = rememberScrollState()
                    val horizontalScroll = rememberScrollState()
                    val editorDescription = CloudFilesStrings.editorTitle(name)
                    val editorStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontFamily = FontFamily.Monospace,
                    )
                    val caretBrush = SolidColor(MaterialTheme.extended.accent)

                    // The BasicTextField renders the whole buffer inside a
                    // plain vertical scroll.
                    val base = Modifier
                        .fillMaxSize()
                        .verticalScroll(verticalScroll)
                    // Horizontal scrolling gives the field unbounded width, which is what stops
                    // lines from wrapping.
                    val scrolled = if (wrap.value) {
                        base
                    } else {
                        base.horizontalScroll(horizontalScroll)
                    }
                    // focusRequester so Find can put the keyboard back in
                    // the editor body.
                    val scrolledBody = scrolled
                        .padding(12.dp)
                        .focusRequester(editorFocus)
                        .semantics { contentDescription = editorDescription }
                    // 2097152 is 2 × 1024 × 1024. An edit that would pass the cap is rejected
                    // whole, not truncated, and edits that shorten the buffer always pass.
                    BasicTextField(
                        value = value.value,
                        // Size cap for editing: a change that would make
                        // the buffer longer than 2097152 characters is
                        // dropped.
                        onValueChange = { if (it.text.length <= 2097152) value.value = it },
                        modifier = scrolledBody,
                        textStyle = editorStyle,
                        cursorBrush = caretBrush,
                        visualTransformation = transformation,
                    )
                }
            }
        }
    }

    // Discarding an editor session is destructive, so it asks first.
    if (confirmLeave.value) {
        ConfirmDialog(
            title = CloudFilesStrings.discardTitle(),
            body = CloudFilesStrings.discardBody(name),
            confirmLabel = CloudFilesStrings.discard(),
            // Clear the pop-guard before popping so the guard doesn't
            // intercept this pop.
            onConfirm = {
                context.navigator.popGuard = null
                context.navigator.pop()
            },
            onDismiss = { confirmLeave.value = false },
            destructive = true,
        )
    }
}

/**
 * Find the next match of [query] in [value] and move the selection to it:
 * search forward from the end of the selection, wrap around to the start,
 * update [noMatch], and hand focus back to the editor body so typing
 * resumes there. Shared by Enter in the find field and the find button.
 * No-op on an empty query. Case-insensitive matching.
 */
private fun findNext(
    editorFocus: FocusRequester,
    query: MutableState<String>,
    value: MutableState<TextFieldValue>,
    noMatch: MutableState<Boolean>,
) {
    // An empty query leaves the selection, focus and noMatch untouched.
    if (query.value.isEmpty()) return
    val text = value.value.text
    // Searching from the selection end means a selected match is skipped on the next call. For
    // example, with "abab" and query "ab", calls select 0..2, then 2..4, then wrap back to 0..2.
    val from = value.value.selection.end
    // Forward from after the selection; then wrap to the top.
    val hit = text.indexOf(query.value, from, ignoreCase = true)
        .takeIf { it >= 0 }
        ?: text.indexOf(query.value, 0, ignoreCase = true)
    // A hit found only by wrapping still counts as a match, and it can be the selection that was
    // already there.
    noMatch.value = hit < 0
    if (hit >= 0) {
        value.value = value.value.copy(selection = TextRange(hit, hit + query.value.length))
        // Focus moves only on a hit. On no match it stays in the find field so the query can be
        // corrected.
        editorFocus.requestFocus()
    }
}
