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
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.launch

/**
 * Edits a remote text file: a monospace `BasicTextField` with syntax highlighting, line wrap and
 * find-in-file toggles, Save/Cancel actions, and a confirm dialog before leaving with unsaved changes.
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
    val s = CloudFilesStrings
    val services = context.services
    val scope = rememberCoroutineScope()
    val vm =
        remember(apiId, path) {
            EditorViewModel(
                services.hosting.manage
                    .backendsFor(panelOnly)
                    .files!!,
                apiId,
                RemotePaths.require(path),
            )
        }
    // Runs again when knownSize changes, as well as for a new view model.
    LaunchedEffect(vm, knownSize) { vm.load(knownSize) }
    val ui by vm.state.collectAsState()
    val saving by vm.saving.collectAsState()
    val name = RemotePaths.name(path)

    // Keyed on ui, so every new state reseeds the buffer from `original` and drops local edits.
    // This includes a Ready state emitted after a save. Outside Ready the buffer is empty.
    val text = remember(ui) { mutableStateOf(TextFieldValue((ui as? EditorViewModel.State.Ready)?.original.orEmpty())) }
    // Only the text is compared, so moving the caret or selecting never marks the file dirty.
    // Outside Ready it is always false.
    val dirty = (ui as? EditorViewModel.State.Ready)?.original?.let { text.value.text != it } == true
    val wrap = remember { mutableStateOf(true) }
    val finding = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val noMatch = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    val editorFocus = remember { FocusRequester() }
    val findFocus = remember { FocusRequester() }

    // Selects the next case-insensitive match after the caret, wrapping to the top. A no-op when the
    // query is empty; flags `noMatch` when nothing matches and returns focus to the editor otherwise.
    fun findNext() {
        if (query.value.isEmpty()) return
        // Searching from selection.end steps past the match that is currently selected. For
        // "abcab" and "ab", the first call selects 0..2. The next call searches from 2 and selects
        // 3..5.
        val from = text.value.selection.end
        val at = text.value.text.indexOf(query.value, startIndex = from, ignoreCase = true)
        // Wraps to the top of the file. If the only match is the one already selected, it is
        // selected again.
        val pos = if (at >= 0) at else text.value.text.indexOf(query.value, startIndex = 0, ignoreCase = true)
        noMatch.value = pos < 0
        if (pos >= 0) {
            text.value = text.value.copy(selection = TextRange(pos, pos + query.value.length))
            editorFocus.requestFocus()
        }
    }

    fun save() {
        // The button is disabled in these cases, but Ctrl+S still reaches this function. This
        // guard stops saving a clean buffer and stops a second save while one is running.
        if (!dirty || saving) return
        scope.launch { services.notifier.showResult(vm.save(text.value.text)) }
    }

    // While there are unsaved changes, going back raises the discard dialog instead of popping.
    DisposableEffect(dirty) {
        // A guard that returns false blocks the pop and shows the dialog. A null guard lets back
        // navigation through. Because the effect is keyed on dirty, the guard is swapped each time
        // dirty flips.
        context.navigator.setPopGuard(if (dirty) ({ confirmLeave.value = true; false }) else null)
        // Clears the guard when the effect is re-keyed or the screen leaves composition. This way
        // no stale guard outlives the editor.
        onDispose { context.navigator.setPopGuard(null) }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (context.windowSize.isCompact) 16.dp else 28.dp,
                    vertical = 20.dp,
                )
                // Editor-wide shortcuts: Ctrl+S saves, Ctrl+F opens the find bar.
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) return@onPreviewKeyEvent false
                    when (e.key) {
                        Key.S -> {
                            save()
                            true
                        }
                        Key.F -> {
                            // Only opens the find bar and never closes it. Focus moves into the
                            // bar through the effect below.
                            finding.value = true
                            true
                        }
                        else -> false
                    }
                },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(
            title = s.editorTitle(name),
            subtitle = "/$path",
            navigator = context.navigator,
        )

        when (val st = ui) {
            EditorViewModel.State.Loading -> {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.extended.accent,
                )
            }
            is EditorViewModel.State.Failed ->
                CloudErrorBanner(
                    error = st.error,
                    onRetry = { scope.launch { vm.retry(knownSize) } },
                )
            is EditorViewModel.State.Refused ->
                EmptyState(icon = Icons.Outlined.Block, title = name, body = st.reason.text())
            is EditorViewModel.State.Ready -> {
                // Actions, toggles and the status line as a wrapping row.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(
                        onClick = { save() },
                        enabled = dirty && !saving,
                        colors = com.allavel.launcher.ui.components.accentButtonColors(),
                    ) {
                        Icon(Icons.Outlined.Save, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (saving) s.saving() else s.save())
                    }
                    // Cancel restores the loaded text with the caret at the start. It does not
                    // touch the server.
                    OutlinedButton(onClick = { text.value = TextFieldValue(st.original) }, enabled = dirty) {
                        Text(s.cancel())
                    }
                    FilterChip(
                        selected = wrap.value,
                        onClick = { wrap.value = !wrap.value },
                        label = { Text(s.wrapLines()) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.WrapText, null) },
                    )
                    FilterChip(
                        selected = finding.value,
                        onClick = { finding.value = !finding.value },
                        label = { Text(s.findInFile()) },
                        leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    )
                    // Informational unsaved-changes marker; clicking it does nothing.
                    if (dirty) {
                        AssistChip(
                            onClick = {},
                            label = { Text(s.unsavedChanges()) },
                            leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                        )
                    }
                    Text(
                        s.lines(text.value.text.count { it == '\n' } + 1) + " · " + s.shortcuts(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Find bar: Enter or the button jumps to the next match.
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
                            modifier =
                                Modifier
                                    .widthIn(max = 360.dp)
                                    .focusRequester(findFocus)
                                    .onPreviewKeyEvent { e ->
                                        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
                                            findNext()
                                            true
                                        } else {
                                            false
                                        }
                                    },
                            label = { Text(s.findInFile()) },
                            supportingText = if (noMatch.value) { { Text(s.noMatch()) } } else null,
                            isError = noMatch.value,
                            singleLine = true,
                        )
                        OutlinedButton(onClick = { findNext() }) {
                            Text(s.findNext())
                        }
                    }
                    // Keyed on Unit, so it runs each time the find bar enters composition. Each
                    // time, focus lands in the query field.
                    LaunchedEffect(Unit) { findFocus.requestFocus() }
                }
                // Display-only syntax highlighting chosen by file name; the edited text stays plain.
                val colors =
                    SyntaxColors(
                        MaterialTheme.extended.accent,
                        MaterialTheme.colorScheme.tertiary,
                        MaterialTheme.extended.logWarn,
                        MaterialTheme.colorScheme.onSurfaceVariant,
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.extended.logWarn,
                        MaterialTheme.extended.logError,
                    )
                // The language depends only on the file name, so it is not recomputed on edits.
                val language = remember(name) { EditorRules.language(name) }
                val highlighted = remember { mutableStateOf<AnnotatedString?>(null) }
                // Highlighting is recomputed off the key path whenever the text, the language or
                // the colors change. Until the first run finishes, `highlighted` is null.
                LaunchedEffect(text.value.text, language, colors) {
                    highlighted.value = SyntaxHighlighter.highlight(text.value.text, language, colors)
                }
                val highlightTransform =
                    remember { SyntaxHighlighter.transformation { highlighted.value } }
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                ) {
                    val vScroll = rememberScrollState()
                    val hScroll = rememberScrollState()
                    val editorLabel = s.editorTitle(name)
                    BasicTextField(
                        value = text.value,
                        onValueChange = { next ->
                            // Edits that would grow the text past 2 MiB characters are ignored.
                            if (next.text.length <= 2_097_152) {
                                text.value = next
                            }
                        },
                        textStyle =
                            MaterialTheme.typography.bodyMedium.copy(
                                color = MaterialTheme.colorScheme.onSurface,
                                fontFamily = FontFamily.Monospace,
                            ),
                        cursorBrush = SolidColor(MaterialTheme.extended.accent),
                        visualTransformation = highlightTransform,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .verticalScroll(vScroll)
                                .let { if (wrap.value) it else it.horizontalScroll(hScroll) }
                                .padding(12.dp)
                                .focusRequester(editorFocus)
                                .semantics { contentDescription = editorLabel },
                    )
                }
            }
        }
    }

    // Discard confirm: "Discard" clears the pop guard first so the pop isn't blocked again.
    if (confirmLeave.value) {
        ConfirmDialog(
            title = s.discardTitle(),
            body = s.discardBody(name),
            confirmLabel = s.discard(),
            onConfirm = {
                context.navigator.setPopGuard(null)
                context.navigator.pop()
            },
            onDismiss = { confirmLeave.value = false },
            destructive = true,
        )
    }
}
