/*
 * Renders the Java runtime screen: three cards list launcher-managed, system and user-added
 * runtimes, all read from the manager's `listing` flow. Running Java tasks show as progress rows
 * above the cards. Actions go to the manager. Add and remove call `refresh()` afterwards so the
 * listing reloads. Repair and delete first go through a confirmation held in `dialog` and shown
 * after the scroll area. `RememberedJavaChips` is a separate composable that offers the remembered
 * custom paths as selectable chips.
 */
package com.allavel.launcher.features.java

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Coffee
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.storage.filesInUse
import com.allavel.launcher.game.java.JavaDetails
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Verwaltung der Java-Runtimes: launcher-eigene, System- und frei angegebene
 * Installationen mit Versionsdetails.
 */
@Composable
fun JavaScreen(context: FeatureContext) {
    val services = context.services
    val manager = services.javaManager
    val listing by manager.listing.collectAsState()
    val tasks by services.tasks.tasks.collectAsState()
    // Only tasks whose group is exactly "java" are shown. The filter reruns on every
    // recomposition, so finished tasks vanish as soon as the task map drops them.
    val javaTasks = tasks.values.filter { it.group == "java" }
    val scope = rememberCoroutineScope()
    // Holds the pending confirmation. Null means no dialog is shown; the `when` at the end of the
    // function turns a non-null value into a `ConfirmDialog`.
    var dialog by remember { mutableStateOf<JavaDialog?>(null) }
    var newPath by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. It only refreshes while the listing is still
    // null, so reopening the screen reuses an existing listing; the header's refresh button forces
    // a new scan.
    LaunchedEffect(Unit) { if (manager.listing.value == null) manager.refresh() }

    // Welche Runtime gerade benutzt oder referenziert wird; schlägt die
    // Prüfung fehl, bleibt der Wert null.
    val inUse = remember(listing, tasks) { runCatching { services.filesInUse() }.getOrNull() }

    // Merkt einen Java-Pfad vor; solange die Prüfung läuft, ist "adding" gesetzt.
    fun add(path: String) {
        // Rejects a second add while one is in flight. The Add and star buttons are also disabled
        // through `adding`, but this guard covers a click that arrives before recomposition.
        if (adding) return
        adding = true
        // `adding` is reset after the whole `runCatching` chain, so it is cleared on both success
        // and failure.
        scope.launch {
            runCatching {
                // `addCustom` runs on the IO dispatcher so its work stays off the UI thread; any
                // exception it throws becomes the error notification below.
                withContext(Dispatchers.IO) { manager.addCustom(path) }
            }.onSuccess {
                services.notifier.info(UiText.of(JavaStrings.remembered))
                // Clears the text field even when the path came from a system row's star button
                // rather than from the field.
                newPath = ""
                manager.refresh()
            }.onFailure { services.notifier.error(it.toUiText()) }
            adding = false
        }
    }

    // `detailLine` is a plain function, so the fallback text is resolved here once per composition
    // and passed in.
    val unknown = JavaStrings.unknownVersion()
    val scroll = rememberScrollState()
    // The `Box` lets the scrollbar overlay the right edge of the scrolling column.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = if (context.windowSize.isCompact()) 16.dp else 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ScreenHeader(
                title = JavaStrings.title(),
                subtitle = JavaStrings.subtitle(),
                navigator = context.navigator,
                actions = {
                    TooltipIconButton(
                        icon = Icons.Outlined.Refresh,
                        contentDescription = JavaStrings.rescan(),
                        onClick = { manager.refresh() },
                    )
                },
            )

            // Caps the cards at 860dp so rows do not stretch across wide windows.
            Column(Modifier.widthIn(max = 860.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Laufende Java-Vorgänge werden hier mit Fortschritt angezeigt.
                for (task in javaTasks) {
                    // One progress row per Java task; the status line is omitted when the task has
                    // no stage.
                    LabeledProgress(
                        label = task.title.text(),
                        fraction = task.fraction,
                        status = task.stage?.text(),
                    )
                }
                // Launcher-eigene Runtimes — reparieren, löschen, Ordner.
                SettingsCard(JavaStrings.managed(), Icons.Outlined.Coffee) {
                    Text(
                        JavaStrings.managedHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The `== true` check shows the empty message only once a listing exists and
                    // has no managed entries. While the listing is null, neither the message nor
                    // any rows appear.
                    if (listing?.managed?.isEmpty() == true) Text(JavaStrings.none())
                    listing?.managed?.forEach { managed ->
                        val use = inUse?.let { manager.use(managed.runtime, it) }
                        // The title comes from the marker's major version rather than from probed
                        // details, so it is set even when details are missing.
                        JavaRow(
                            title = "Java ${managed.runtime.marker.majorVersion}",
                            line1 = detailLine(
                                managed.details,
                                Formatters.bytes(managed.bytes),
                                unknown,
                            ),
                            line2 = buildString {
                                // Second line is built as component, source label, then optional
                                // use status, separated by " · ".
                                append(managed.runtime.marker.component)
                                append(" · ")
                                // Any source other than the exact string "mojang" is labelled
                                // Eclipse Temurin.
                                append(
                                    if (managed.runtime.marker.source == "mojang") "Mojang" else "Eclipse Temurin",
                                )
                                // If the in-use check failed, `use` is null and falls into `else`,
                                // so no status is appended.
                                when (use) {
                                    RuntimeUse.Running -> append(" · ${JavaStrings.inUseShort()}")
                                    is RuntimeUse.Referenced ->
                                        append(" · ${JavaStrings.referencedShort(use.instances.joinToString())}")
                                    else -> {}
                                }
                            },
                        ) {
                            // Repair is blocked only while the runtime is running. Referenced
                            // runtimes and a null `use` from a failed check still allow it.
                            TooltipIconButton(
                                icon = Icons.Outlined.Build,
                                contentDescription = JavaStrings.repair(),
                                onClick = { dialog = JavaDialog.Repair(managed.runtime) },
                                enabled = use != RuntimeUse.Running,
                            )
                            // Delete requires `RuntimeUse.Free`, so a referenced runtime, a
                            // running one, or a failed in-use check (null) all disable it.
                            TooltipIconButton(
                                icon = Icons.Outlined.DeleteOutline,
                                contentDescription = CommonStrings.delete(),
                                onClick = { dialog = JavaDialog.Delete(managed.runtime, managed.bytes) },
                                enabled = use == RuntimeUse.Free,
                            )
                            TooltipIconButton(
                                icon = Icons.Outlined.FolderOpen,
                                contentDescription = CommonStrings.openFolder(),
                                onClick = { DesktopIntegration.openFolder(managed.runtime.directory) },
                            )
                        }
                    }
                }

                // Systeminstallationen — nur vormerken oder Ordner öffnen, nicht löschen.
                SettingsCard(JavaStrings.system(), Icons.Outlined.Computer) {
                    Text(
                        JavaStrings.systemHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (listing?.system?.isEmpty() == true) Text(JavaStrings.none())
                    // `customJavas` is the remembered path collection; the rows below compare
                    // against it to decide whether to offer the star button.
                    val customSettings = services.settings.state.collectAsState().value
                    listing?.system?.forEach { system ->
                        val remembered = system.java.executable.toAbsolutePath().normalize().toString()
                        // Falls back to a plain "Java" title when no details were read.
                        JavaRow(
                            title = system.java.details?.let { "Java ${it.major}" } ?: "Java",
                            line1 = detailLine(
                                system.java.details,
                                Formatters.bytes(system.bytes),
                                unknown,
                            ),
                            line2 = "${system.java.executable} · ${system.java.source}",
                        ) {
                            // The star appears only when the absolute, normalized executable path
                            // is not already among the remembered paths.
                            if (remembered !in customSettings.customJavas) {
                                TooltipIconButton(
                                    icon = Icons.Outlined.Star,
                                    contentDescription = JavaStrings.remember(),
                                    onClick = { add(system.java.executable.toString()) },
                                    enabled = !adding,
                                )
                            }
                            TooltipIconButton(
                                icon = Icons.Outlined.FolderOpen,
                                contentDescription = CommonStrings.openFolder(),
                                onClick = { DesktopIntegration.openFolder(system.java.home) },
                            )
                        }
                    }
                }

                // Frei hinterlegte Installationen — hinzufügen und entfernen.
                // Ungültige Pfade bleiben sichtbar markiert.
                SettingsCard(JavaStrings.custom(), Icons.Outlined.Add) {
                    Text(
                        JavaStrings.customHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Unlike the other two cards, this one shows no empty message; with no entries
                    // only the add row remains.
                    listing?.custom?.forEach { custom ->
                        JavaRow(
                            title = custom.details?.let { "Java ${it.major}" } ?: "Java",
                            line1 = if (custom.exists) {
                                // Existing entries pass no size, so the line ends after version,
                                // vendor and arch. A missing path shows the missing-path text
                                // instead of details.
                                detailLine(custom.details, null, unknown)
                            } else {
                                JavaStrings.missing(custom.path)
                            },
                            line2 = custom.path,
                        ) {
                            // Removal calls the manager directly on the UI thread, unlike add, and
                            // then refreshes so the row disappears. No notification is shown.
                            TooltipIconButton(
                                icon = Icons.Outlined.DeleteOutline,
                                contentDescription = CommonStrings.remove(),
                                onClick = {
                                    manager.removeCustom(custom.path)
                                    manager.refresh()
                                },
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The weighted field takes all row width left after the two buttons.
                        OutlinedTextField(
                            value = newPath,
                            onValueChange = { newPath = it },
                            modifier = Modifier.weight(1f),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                            label = { Text(JavaStrings.addLabel()) },
                            singleLine = true,
                        )
                        // The label is read during composition so the click handler below only
                        // uses a plain string.
                        val pickTitle = JavaStrings.addLabel()
                        OutlinedButton({
                            // On Windows the picker is limited to "exe" files; elsewhere there is
                            // no filter. A cancelled pick returns null and leaves the field
                            // unchanged. A chosen path only fills the field, so the user still has
                            // to press Add.
                            FilePickers.openFile(
                                pickTitle,
                                if (services.platform.os == OsFamily.WINDOWS) setOf("exe") else emptySet(),
                            )?.let { newPath = it.toString() }
                        }) { Icon(Icons.Outlined.FolderOpen, contentDescription = null) }
                        // Disabled for whitespace-only input and while an add is running. The text
                        // is passed untrimmed to `add`.
                        Button(
                            onClick = { add(newPath) },
                            enabled = newPath.isNotBlank() && !adding,
                            colors = accentButtonColors(),
                        ) { Text(JavaStrings.add()) }
                    }
                }
            }
        }
        // Shares `scroll` with the column, so dragging the bar scrolls the cards.
        VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }

    // Repair names the runtime's component. Delete also shows the size captured when the dialog
    // was opened and uses the destructive style.
    when (val current = dialog) {
        is JavaDialog.Repair -> ConfirmDialog(
            title = JavaStrings.repair(),
            message = JavaStrings.repairConfirm(current.runtime.marker.component),
            confirmText = JavaStrings.repair(),
            onConfirm = { manager.repair(current.runtime) },
            onDismiss = { dialog = null },
        )
        is JavaDialog.Delete -> ConfirmDialog(
            title = CommonStrings.delete(),
            message = JavaStrings.deleteConfirm(current.runtime.marker.component, Formatters.bytes(current.bytes)),
            confirmText = CommonStrings.delete(),
            onConfirm = { manager.delete(current.runtime) },
            onDismiss = { dialog = null },
            destructive = true,
        )
        // No pending confirmation, so nothing is drawn.
        null -> Unit
    }
}

/** Zeile der Versionsdetails: `Java 21 (21.0.10) · Eclipse Adoptium · x64 · 182 MB`. */
private fun detailLine(details: JavaDetails?, extra: String? = null, unknown: String): String {
    // Example: details with major 21 and version "21.0.10" give "Java 21 (21.0.10)". With null
    // details the passed fallback text is used instead.
    val version = details?.let { "Java ${it.major} (${it.version})" } ?: unknown
    // `listOfNotNull` drops missing vendor, arch or extra. With null details and extra "182 MB",
    // only the fallback text and "182 MB" are joined.
    return listOfNotNull(version, details?.vendor, details?.arch, extra).joinToString(" · ")
}

/**
 * Eine Runtime-/Installations-Zeile in einer Settings-Karte: Titel, zwei
 * Detailzeilen (mit Auslassungszeichen gekürzt) und Aktionen rechts.
 */
@Composable
private fun JavaRow(
    title: String,
    line1: String,
    line2: String,
    actions: @Composable () -> Unit,
) {
    // Each row sits on its own raised surface with medium rounded corners, set apart from the card
    // background.
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = MaterialTheme.shapes.medium,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 80dp title width keeps the detail columns aligned across rows.
            Text(title, Modifier.width(80.dp), style = MaterialTheme.typography.titleSmall)
            Column(Modifier.weight(1f)) {
                // The details line is cut to one line with an ellipsis; the second line below gets
                // up to two lines.
                Text(line1, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    line2,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Actions come after the weighted column, so they stay pinned to the right edge.
            actions()
        }
    }
}

/**
 * Gemerkte Java-Pfade als Chips: ein Tipp wählt einen Pfad über [onPick].
 * Ohne aktiviertes Beta-Feature oder ohne gemerkte Pfade rendert nichts.
 */
@Composable
fun RememberedJavaChips(selected: String?, onPick: (String) -> Unit) {
    // Returns before reading settings when the Java manager beta feature is off.
    if (!rememberBeta(BetaFeature.JAVA_MANAGER)) return
    val settings = LocalAppServices.current.settings.state.collectAsState().value
    val entries = settings.customJavas
    // Nothing is drawn, not even the label, when no paths are remembered.
    if (entries.isEmpty()) return
    // `FlowRow` wraps the label and chips onto further lines when they exceed the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            JavaStrings.pickRemembered(),
            modifier = Modifier.align(Alignment.CenterVertically),
            style = MaterialTheme.typography.bodySmall,
        )
        // A chip counts as selected when its path equals the trimmed `selected` value. A null
        // `selected` marks no chip, and the stored paths themselves are compared untrimmed.
        entries.forEach { path ->
            FilterChip(
                selected = path == selected?.trim(),
                onClick = { onPick(path) },
                label = {
                    Text(
                        path,
                        modifier = Modifier.widthIn(max = 320.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
            )
        }
    }
}
