/*
 * Shows two views for comparing two profiles. A dialog lists the other instances and pushes a
 * compare destination for the one picked. A screen loads a Comparison on the IO dispatcher and
 * flattens its settings, content and config sections into one lazy list of CompareRow entries that
 * carry copy arrows. Each copy goes through a local launcher: it sets a busy flag that disables
 * every copy button, then increments a reload counter, which reruns the loading effect so the
 * screen shows a fresh comparison afterwards.
 */
package com.allavel.launcher.features.compare

import com.allavel.launcher.i18n.CommonStrings
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InstanceChoiceRow
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SectionHeader
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Selector del segundo perfil a comparar. */
@Composable
fun CompareWithDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    // Collected as state, so the dialog recomposes whenever the instance list changes while it is
    // open.
    val file by context.services.instances.state.collectAsState()
    // Drops the current instance by id and sorts the rest case-insensitively, so "beta" and
    // "Alpha" come out as "Alpha", "beta".
    val others = file.instances.filter { it.id != instance.id }.sortedBy { it.name.lowercase() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        icon = { Icon(Icons.Outlined.SwapHoriz, contentDescription = null) },
        title = { Text(CompareStrings.pickTitle(instance.name)) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 320.dp, max = 460.dp)
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With no other instances only this note is drawn, since forEach over an empty
                // list adds nothing.
                if (others.isEmpty()) Text(CompareStrings.noOther())
                // Each row closes the dialog and opens the comparison with the current instance as
                // A (left) and the chosen one as B (right); rows are never shown as selected.
                others.forEach { other ->
                    InstanceChoiceRow(other, selected = false, onClick = {
                        onDismiss()
                        context.navigator.push(CompareDestination(instance.id, other.id))
                    })
                }
            }
        },
    )
}

/**
 * Renders the comparison of a on the left against b on the right, with the list and copy actions
 * rebuilt on every recomposition.
 */
@Composable
internal fun CompareScreen(context: FeatureContext, a: Instance, b: Instance) {
    val services = context.services
    val compare = services.instanceCompare
    val scope = rememberCoroutineScope()

    // Stays null until the first successful load; later failures leave the previous result on
    // screen beside the error banner.
    var result by remember { mutableStateOf<Comparison?>(null) }
    var error by remember { mutableStateOf<UiText?>(null) }
    // Starts true, so by default the sections show only rows whose state is not SAME.
    var onlyDiff by remember { mutableStateOf(true) }
    // Only used as a key of the loading effect: any increment reruns the comparison.
    var reload by remember { mutableStateOf(0) }
    // True while a copy is running; every copy button receives it through canCopy, so only one
    // copy can be started at a time from this screen.
    var busy by remember { mutableStateOf(false) }

    // Aplica una copia en segundo plano, avisa del resultado y recarga la comparación.
    fun copy(label: String, toName: String, block: () -> Unit): Job = scope.launch {
        busy = true
        try {
            // The copy body runs off the main thread; a thrown Exception skips the success notice
            // and goes to the error notifier instead.
            withContext(Dispatchers.IO) { block() }
            services.notifier.info(UiText.of(CompareStrings.copied, label, toName))
        } catch (e: Exception) {
            services.notifier.error(e.toUiText())
        } finally {
            // Se recarga siempre al acabar, también tras un fallo.
            busy = false
            // Changing the effect key here is what makes the list reflect the copied value.
            reload++
        }
    }

    // La comparación se hace en segundo plano y se repite al cambiar `reload`.
    LaunchedEffect(a, b, reload) {
        // On success the old error is cleared; on failure only error is set, so result keeps its
        // last value.
        runCatching { withContext(Dispatchers.IO) { compare.compare(a.id, b.id) } }
            .onSuccess {
                result = it
                error = null
            }
            .onFailure { error = it.toUiText() }
    }

    // Compact windows get 16dp side padding, larger ones 28dp.
    val pad = if (context.windowSize.isCompact) 16.dp else 28.dp
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = pad, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(
            title = CompareStrings.title(a.name, b.name),
            subtitle = CompareStrings.subtitle(),
            navigator = context.navigator,
        ) {
            // Toggling the chip rebuilds lines below with or without SAME rows.
            FilterChip(
                selected = onlyDiff,
                onClick = { onlyDiff = !onlyDiff },
                label = { Text(CompareStrings.onlyDifferences()) },
            )
        }

        error?.let {
            // Retry works the same way as a finished copy: it bumps reload to rerun the effect.
            ErrorBanner(it.text(), onRetry = { reload++ })
        }

        // Copied into a local val so it can be smart-cast after the null check, which the
        // delegated var does not allow.
        val r = result
        if (r == null) {
            Text(CompareStrings.comparing(), style = MaterialTheme.typography.bodyMedium)
            // While nothing has loaded yet, only the "comparing" text is drawn and the rest of the
            // column is skipped.
            return@Column
        }

        // The note only warns that the profiles target different games; the rows below are still
        // built and shown.
        if (!r.sameGame) {
            IconNote(Icons.Outlined.SwapHoriz, CompareStrings.otherGame())
        }

        // Cabecera de columnas (A ↔ B).
        Row(
            Modifier
                .fillMaxWidth()
                .padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weights 1.2 / 1 / 96dp / 1 and the 12dp end padding match CompareRow and the
            // list padding, so each name sits above its column of cells.
            Spacer(Modifier.weight(1.2f))
            Text(
                a.name,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(96.dp))
            Text(
                b.name,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        HorizontalDivider()

        // Read here because counts resolves its text with an explicit language outside a
        // composable scope.
        val language = LocalLanguage.current

        val headers = Triple(CompareStrings.settings(), CompareStrings.content(), CompareStrings.configs())
        val truncatedNote = CompareStrings.truncated(5000)

        // Una única lista perezosa con las tres secciones.
        val lines = buildList<Line> {
            // A row is kept unless the filter is on and its state is SAME.
            val settings = r.settings.filter { !(onlyDiff && it.state == DiffState.SAME) }
            add(Line.Header(headers.first))
            settings.forEach { add(Line.Setting(it)) }

            val content = r.content.filter { !(onlyDiff && it.state == DiffState.SAME) }
            // Content and configs carry a count summary with both profile names; the settings
            // header has no note.
            add(Line.Header(headers.second, counts(language, r.content.map { it.state }, a.name, b.name)))
            content.forEach { add(Line.Content(it)) }

            val configs = r.configs.filter { !(onlyDiff && it.state == DiffState.SAME) }
            // When the config list was truncated, the truncation note is appended after a " · "
            // separator.
            add(
                Line.Header(
                    headers.third,
                    counts(language, r.configs.map { it.state }, a.name, b.name) +
                        (if (r.configsTruncated) "  ·  $truncatedNote" else ""),
                ),
            )
            configs.forEach { add(Line.Config(it)) }
        }

        // Only the three headers remain when every section is empty after filtering, e.g. with the
        // filter on and every row SAME, so the identical state replaces the list.
        if (lines.all { it is Line.Header }) {
            EmptyState(Icons.Outlined.SwapHoriz, CompareStrings.identical(), "")
            return@Column
        }

        // The Box lets the scrollbar overlay the list's right edge, inside the 12dp end padding
        // left for it.
        Box(Modifier.fillMaxSize()) {
            val listState = rememberLazyListState()
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(end = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Each Line variant maps to a section header or one CompareRow; copy direction is
                // chosen by which callback runs.
                items(lines) { line ->
                    when (line) {
                        is Line.Header -> SectionHeader(line.title, line.note, Modifier.padding(top = 8.dp))

                        is Line.Setting -> {
                            val row = line.row
                            // The resolved label is also used as the name in the copy notice.
                            val label = CompareStrings.setting(row.key)()
                            // Only keys marked copyable can be copied; arrows point right to copy
                            // toward B, passing a's id before b's, and left toward A, with the ids
                            // swapped.
                            CompareRow(
                                label = label,
                                state = row.state,
                                left = settingText(row.key, row.a),
                                right = settingText(row.key, row.b),
                                canCopy = row.key.copyable && !busy,
                                onCopyRight = { copy(label, b.name) { compare.copySetting(row.key, a.id, b.id) } },
                                onCopyLeft = { copy(label, a.name) { compare.copySetting(row.key, b.id, a.id) } },
                                toA = a.name,
                                toB = b.name,
                            )
                        }

                        is Line.Content -> {
                            val row = line.row
                            // copyContent receives the row itself plus a flag that is true when
                            // copying toward B and false toward A; the target side's id is always
                            // passed last.
                            CompareRow(
                                label = row.title,
                                state = row.state,
                                left = contentText(row.a, row.aVersion),
                                right = contentText(row.b, row.bVersion),
                                canCopy = !busy,
                                onCopyRight = { copy(row.title, b.name) { compare.copyContent(row, true, a.id, b.id) } },
                                onCopyLeft = { copy(row.title, a.name) { compare.copyContent(row, false, b.id, a.id) } },
                                toA = a.name,
                                toB = b.name,
                            )
                        }

                        is Line.Config -> {
                            val row = line.row
                            // Config cells show no values: a side is "missing" when only the other
                            // side has the file, "same" for SAME, and "different" in every other
                            // state.
                            CompareRow(
                                label = row.path,
                                state = row.state,
                                left = when (row.state) { DiffState.ONLY_B -> CompareStrings.missing(); DiffState.SAME -> CompareStrings.same(); else -> CompareStrings.different() },
                                right = when (row.state) { DiffState.ONLY_A -> CompareStrings.missing(); DiffState.SAME -> CompareStrings.same(); else -> CompareStrings.different() },
                                canCopy = !busy,
                                onCopyRight = { copy(row.path, b.name) { compare.copyConfig(row.path, a.id, b.id) } },
                                onCopyLeft = { copy(row.path, a.name) { compare.copyConfig(row.path, b.id, a.id) } },
                                toA = a.name,
                                toB = b.name,
                            )
                        }
                    }
                }
            }
            VerticalScrollbar(
                rememberScrollbarAdapter(listState),
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight(),
            )
        }
    }
}

/** Resumen de diferencias de una sección, con los nombres de ambos perfiles. */
private fun counts(language: Language, states: List<DiffState>, aName: String, bName: String): String =
    CompareStrings.counts.resolve(
        language,
        states.count { it == DiffState.DIFFERENT },
        states.count { it == DiffState.ONLY_A },
        aName,
        states.count { it == DiffState.ONLY_B },
        bName,
    )

/** Valor legible de un ajuste: el modo cliente se muestra como sí/no y el vacío como "por defecto". */
@Composable
private fun settingText(key: SettingKey, value: String): String =
    if (key == SettingKey.CLIENT) {
        // Only the exact string "true" shows as on; any other value, including blank, shows as
        // off.
        if (value == "true") CompareStrings.on() else CompareStrings.off()
    } else if (value.isBlank()) {
        // Blank values of other keys show the default label; anything else is shown as-is.
        CompareStrings.defaultValue()
    } else {
        value
    }

/** Celda de contenido: falta, desactivado o su versión (o nombre base). */
@Composable
private fun contentText(file: ContentFile?, version: String?): String =
    if (file == null) {
        // A side without the file shows as missing.
        CompareStrings.missing()
    } else if (!file.enabled) {
        // A disabled file is still identified, by version when known and otherwise by base name,
        // wrapped in the disabled mark.
        CompareStrings.disabledMark(version ?: file.baseName)
    } else {
        // An enabled file shows its version, falling back to its base name.
        version ?: file.baseName
    }

/**
 * Una fila comparativa: etiqueta · celda A · acciones de copia · celda B.
 */
@Composable
private fun CompareRow(
    label: String,
    state: DiffState,
    left: String,
    right: String,
    canCopy: Boolean,
    onCopyRight: (() -> Unit)?,
    onCopyLeft: (() -> Unit)?,
    toA: String,
    toB: String,
) {
    // Both value cells use the accent colour for any state other than SAME; SAME leaves the colour
    // unspecified so the text keeps its default colour.
    val tint = if (state == DiffState.SAME) Color.Unspecified else MaterialTheme.extended.accent
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label column is weighted 1.2 against 1 for each value cell, and every cell wraps to
        // at most two lines before ellipsis.
        Text(
            label,
            Modifier.weight(1.2f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            left,
            Modifier.weight(1f),
            color = tint,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
        // Acciones de copia, centradas entre las dos columnas.
        Row(
            Modifier.width(96.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // La flecha apunta al lado al que se copia.
            if (state != DiffState.SAME && onCopyRight != null) {
                // The forward arrow copies toward B; it appears only for non-SAME rows with a
                // callback, and is disabled while busy.
                TooltipIconButton(
                    Icons.AutoMirrored.Outlined.ArrowForward,
                    CompareStrings.copyRight(toB),
                    onCopyRight,
                    enabled = canCopy,
                )
            } else {
                // A 40dp spacer holds the arrow's place, so the other arrow and both cells stay
                // aligned across rows.
                Spacer(Modifier.size(40.dp))
            }
            if (state != DiffState.SAME && onCopyLeft != null) {
                // The back arrow copies toward A; its tooltip is built from the same string with
                // A's name.
                TooltipIconButton(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    CompareStrings.copyRight(toA),
                    onCopyLeft,
                    enabled = canCopy,
                )
            } else {
                // Same placeholder as for the forward arrow.
                Spacer(Modifier.size(40.dp))
            }
        }
        // The right cell mirrors the left one's weight, colour and wrapping so both columns line
        // up.
        Text(
            right,
            Modifier.weight(1f),
            color = tint,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
