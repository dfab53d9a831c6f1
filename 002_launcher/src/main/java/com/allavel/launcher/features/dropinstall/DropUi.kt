/*
 * Handles files dragged onto the launcher or picked with a file chooser, and the dialog that
 * installs them. droppedPaths turns a drag event into file paths. DropZone and DropInstallHost
 * then use a FileDropTarget to keep the hovered paths for an overlay, and pass each drop to
 * routeDrop. routeDrop hands the files to pending CurseForge manual downloads, to pack import for
 * a single pack, or to services.dropInstall.offer. The offered drop appears as
 * services.dropInstall.pending, which DropInstallHost collects to show DropInstallDialog;
 * dismissing the dialog sets pending back to null. The dialog analyzes the drop for a server or an
 * instance, while DropInstallDialogContent keeps the checked indices, the world choices and the
 * Iris toggle, and turns them into a DropChoice.
 */
package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.i18n.CommonStrings
import androidx.compose.material.icons.outlined.NoteAdd
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.instances.Instance

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.curseforge.pack.CfPackFormat
import com.allavel.launcher.features.curseforge.pack.PackImport
import com.allavel.launcher.ui.theme.motionEnter
import com.allavel.launcher.ui.theme.motionExit
import java.net.URI
import java.nio.file.Paths
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.i18n.UiText
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.TextButton
import com.allavel.launcher.features.hosting.mods.ServerModsStrings
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Selector
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Switch
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.discover.ui.icon
import com.allavel.launcher.ui.theme.focusRing
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.ColorScheme

/**
 * The picker runs on the IO dispatcher so it does not block the UI thread, and it only offers jar,
 * zip, mrpack and enzpack files.
 */
private suspend fun pickPackFiles(chooseTitle: String): List<Path> = withContext(Dispatchers.IO) {
    FilePickers.openFiles(chooseTitle, setOf("jar", "zip", "mrpack", "enzpack"))
}

// Lar brukeren velge pakkefiler og sender dem til den valgte instansen.
private suspend fun addFilesToInstance(services: AppServices, instance: Instance, chooseTitle: String) {
    // An empty result from the picker offers nothing. Otherwise the files go out with a fixed
    // ToInstance destination, so the dialog shows the instance name instead of a picker.
    val files = pickPackFiles(chooseTitle)
    if (files.isNotEmpty()) services.dropInstall.offer(files, DropDestination.ToInstance(instance.id))
}

// null = detekteringen feilet.
private fun detectSafely(paths: List<Path>): List<Detected>? =
    runCatching { DropDetector.detectAll(paths.take(50)) }.getOrNull()

private const val MAX_PREVIEW = 50

/** Pull the dropped file paths out of an AWT [DragAndDropEvent] (file-list flavour only). */
fun droppedPaths(event: DragAndDropEvent): List<Path> {
    // A failure inside dragData() or a drag that is not a file list gives an empty list, which
    // makes shouldStartDragAndDrop refuse the drag. Each URI is converted on its own, so an entry
    // that cannot become a Path is dropped without losing the others.
    val data = runCatching { event.dragData() }.getOrNull() as? DragData.FilesList ?: return emptyList()
    return runCatching { data.readFiles() }.getOrElse { emptyList() }
        .mapNotNull { uri -> runCatching { Paths.get(URI(uri)) }.getOrNull() }
}

/**
 * Route a files-drop:
 *  - while CurseForge manual-download requests are pending, offer the files to them first;
 *  - one pack file and no ToServer destination → import the pack;
 *  - anything else → the drop-install flow for [destination].
 *
 * Returns false only for an empty drop.
 */
fun routeDrop(services: AppServices, paths: List<Path>, destination: DropDestination?): Boolean {
    // Only an empty drop is refused. Every branch below returns true, even when the drop-install
    // flow later rejects every file.
    if (paths.isEmpty()) return false
    // Only claim the drop when something was actually accepted; otherwise fall through.
    if (services.curseforge.manualRequests.value.isNotEmpty() && services.curseforge.offerDroppedFiles(paths)) return true
    // Pack import is only tried when exactly one path was dropped. For example, two .mrpack files
    // skip it and go to dropInstall.offer as a batch.
    val single = paths.singleOrNull()
    // A ToServer drop never goes to pack import, even for a pack file. Null and ToInstance
    // destinations both can, and only when both PackImport.isCandidate and CfPackFormat.detect
    // accept the file.
    if (destination !is DropDestination.ToServer && single != null && PackImport.isCandidate(single) && CfPackFormat.detect(single) != null) {
        // a pack file — hand it to the pack import flow.
        PackImport.route(services, single); return true
    }
    // Everything not claimed above is offered with the given destination. A null destination
    // leaves the target choice to the dialog.
    services.dropInstall.offer(paths, destination)
    return true
}

/**
 * A reusable AWT file-drop target for a zone: highlights its content with
 * [DropOverlay] while a drag hovers, and routes the dropped paths through [onDrop] (returns
 * true when accepted). Wraps [content].
 */
@Composable
fun DropZone(title: String, onDrop: (List<Path>) -> Boolean, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit = {}) {
    // Null means no drag is hovering. A non-null list, even an empty one, keeps the overlay
    // visible.
    var hovering by remember { mutableStateOf<List<Path>?>(null) }
    // The target is rebuilt only when the onDrop identity changes. The instance and server zones
    // remember their lambdas by id, which keeps the target stable across recompositions.
    val target = remember(onDrop) {
        FileDropTarget(onHover = { hovering = it }, onDrop = onDrop)
    }
    // Only claim actual file drags.
    val shouldStart = remember { { event: DragAndDropEvent -> droppedPaths(event).isNotEmpty() } }
    // The content is drawn first and the overlay after it, so the overlay sits on top of the
    // content inside the Box.
    Box(modifier = modifier.dragAndDropTarget(shouldStartDragAndDrop = shouldStart, target = target)) {
        content()
        AnimatedVisibility(visible = hovering != null, enter = motionEnter(fadeIn()), exit = motionExit(fadeOut())) {
            // During the exit fade, AnimatedVisibility keeps this content composed after hovering
            // has become null. The fallback lets the overlay keep rendering with no paths.
            DropOverlay(title, hovering ?: emptyList())
        }
    }
}

// Full-screen drop hint: shows the title, a summary of what was detected in the dropped
// paths (or the given override) and a usage hint.
@Composable
fun DropOverlay(title: String, paths: List<Path>, detectedOverride: List<Detected>? = null) {
    // The initial value is detectedOverride and the only key is paths. A change in the hovered
    // paths restarts detection, while an override is used as it is, with no detection.
    val detected by produceState<List<Detected>?>(detectedOverride, paths) {
        if (detectedOverride == null) {
            // Detection runs off the main thread and looks at no more than the first 50 paths. A
            // thrown error becomes null, which hides the summary.
            value = withContext(Dispatchers.IO) { detectSafely(paths) }
        }
    }
    // While detection is still running, or after it failed, the summary is null and the card shows
    // only the title and the hint.
    val summary = detected?.let { summaryOf(it) }
    // Title and summary are announced together as one polite live region.
    val spoken = listOfNotNull(title, summary).joinToString(". ")
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.45f))
            .padding(32.dp)
            .semantics(mergeDescendants = true) {
                // Polite mode announces the text again when the summary arrives after detection,
                // without interrupting speech that is already playing.
                liveRegion = LiveRegionMode.Polite
                contentDescription = spoken
            },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .border(2.dp, MaterialTheme.extended.accent, MaterialTheme.shapes.extraLarge),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is decorative. The merged semantics above already carry the spoken
                // description.
                Icon(
                    Icons.Outlined.FileDownload,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.extended.accent,
                )
                Text(title, style = MaterialTheme.typography.titleLarge)
                if (summary != null) {
                    Text(summary, style = MaterialTheme.typography.bodyLarge)
                }
                Text(
                    DropInstallStrings.overlayHint(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun summaryOf(detected: List<Detected>): String? {
    // The language is read once here, and every label is resolved against it with resolve(lang).
    val lang = LocalLanguage.current
    // Only ok items are grouped. The !! relies on every ok item having a kind, and a null kind
    // throws. Sorting by enum ordinal keeps the order stable. For example, two ok mods and one ok
    // resource pack give "<mod> ×2 · <resource pack>", and a count of 1 gets no suffix.
    val parts = detected
        .filter { it.ok }
        .groupingBy { it.kind!! }
        .eachCount()
        .entries
        .sortedBy { it.key.ordinal }
        .map { (kind, count) -> DropInstallStrings.kind(kind).resolve(lang) + if (count > 1) " ×$count" else "" }
        .toMutableList()
    // Rejected items are added last as a single counted part. For example, three failures add
    // overlayRejected resolved with 3.
    detected.count { !it.ok }.takeIf { it > 0 }?.let { parts += DropInstallStrings.overlayRejected.resolve(lang, it) }
    // An empty detection list, or one with nothing ok and nothing rejected, joins to an empty
    // string and returns null, so no summary line is shown.
    return parts.joinToString(" · ").takeIf { it.isNotBlank() }
}

/**
 * Drop zone that routes dropped files into the given instance.
 */
@Composable
fun InstanceDropZone(
    context: FeatureContext,

    instance: Instance,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) = DropZone(DropInstallStrings.overlayInto(instance.name), onDrop = remember(instance.id) {
    { paths: List<Path> -> routeDrop(context.services, paths, DropDestination.ToInstance(instance.id)) }
}, modifier, content)

/**
 * Drop zone that routes dropped files onto the given local server.
 */
@Composable
fun ServerDropZone(
    context: FeatureContext,

    server: LocalServer,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) = DropZone(DropInstallStrings.overlayOn(server.name), onDrop = remember(server.id) {
    { paths: List<Path> -> routeDrop(context.services, paths, DropDestination.ToServer(server.id)) }
}, modifier, content)

/**
 * Button that opens a file picker and routes the chosen files into the instance.
 */
@Composable
fun AddFilesButton(context: FeatureContext, instance: Instance) {
    // The scope belongs to this composition, so removing the button cancels a picker coroutine
    // that is still running.
    val scope = rememberCoroutineScope()
    // The label is resolved during composition and captured as a plain String for use in the click
    // coroutine.
    val title = DropInstallStrings.chooseFiles()
    OutlinedButton(onClick = {
        scope.launch { addFilesToInstance(context.services, instance, title) }
    }) {
        Icon(Icons.Outlined.NoteAdd, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(DropInstallStrings.addFiles())
    }
}

/**
 * Top-level overlay that turns the whole window into a drop target. Shows a
 * contextual overlay while a file drag hovers and opens the install dialog for
 * a pending drop.
 */
@Composable
fun DropInstallHost(context: FeatureContext) {
    // The services are read from context on each recomposition. The remembered target below keeps
    // the instance from the first composition.
    val services = context.services
    var hovered by remember { mutableStateOf<List<Path>?>(null) }

    // The target has no remember key, so one FileDropTarget serves the whole lifetime of the host.
    // Its drops carry a null destination, which lets routeDrop import a single pack and lets the
    // dialog offer an instance picker.
    val target = remember {
        FileDropTarget(
            onHover = { paths -> hovered = paths },
            onDrop = { paths ->
                // Top-level: no specific destination.
                routeDrop(services, paths, destination = null)
            },
        )
    }

    // Whole-window catch zone, only when the drag actually carries files.
    Box(
        modifier = Modifier.fillMaxSize()
            .dragAndDropTarget(
                shouldStartDragAndDrop = { droppedPaths(it).isNotEmpty() },
                target = target,
            ),
    ) {
        AnimatedVisibility(
            visible = hovered != null,
            enter = motionEnter(fadeIn()),
            exit = motionExit(fadeOut()),
        ) {
            // Just like in DropZone, hovered is already null during the exit fade, so the content
            // falls back to an empty list.
            val paths = hovered.orEmpty()
            // Only a single file whose lowercased name ends in .mrpack, or that
            // Enzpack.isEnzpackName accepts, changes the title. For example, "Pack.MRPACK" counts,
            // but two pack files do not. This choice only changes the overlay title; routeDrop
            // makes its own routing decision.
            val packOnly = paths.size == 1 && paths.all {
                val n = it.fileName.toString().lowercase()
                n.endsWith(".mrpack") || Enzpack.isEnzpackName(n)
            }
            val title = if (packOnly) ModpacksStrings.dropOverlay() else DropInstallStrings.overlayAnywhere()
            DropOverlay(title = title, paths = paths)
        }
    }

    // The install dialog for a pending drop.
    val pending by services.dropInstall.pending.collectAsState()
    pending?.let { p ->
        val dismiss = remember(services) { { services.dropInstall.pending.value = null } }
        DropInstallDialog(context = context, pending = p, onDismiss = dismiss)
    }
}

/**
 * The modal. Analyzes the drop for the chosen target (instance or server) and installs
 * it with the user's choice. The decision logic lives in
 * [DropInstallService]/[ServerDropService]; this only collects it.
 */
@Composable
internal fun DropInstallDialog(context: FeatureContext, pending: PendingDrop, onDismiss: () -> Unit) {
    val services = context.services
    val insts by services.instances.state.collectAsState()
    val servers by services.hosting.local.servers.collectAsState()

    // The fixed destination decides everything below: ToServer selects the server path, ToInstance
    // presets the instance, and null allows free choice.
    val fixed = pending.destination
    // This is null when the destination is not ToServer or when its id is missing from the current
    // server list.
    val server = (fixed as? DropDestination.ToServer)?.let { d -> servers.firstOrNull { it.id == d.serverId } }

    // Only a ToInstance destination presets the selection. ToServer and null both leave this null.
    val preset = (fixed as? DropDestination.ToInstance)?.instanceId
    // The selection is seeded once for each pending drop: the preset id, otherwise the most
    // recently played instance, with a missing lastPlayedAt counted as 0. For example, A at 100, B
    // unset and C at 300 picks C. An empty instance list gives null.
    val selectedId = remember(pending) {
        mutableStateOf(preset ?: insts.instances.maxByOrNull { it.lastPlayedAt ?: 0L }?.id ?: insts.instances.firstOrNull()?.id)
    }
    // The selection is looked up again on every composition, so it becomes null if the selected
    // instance disappears from the list.
    val selected = insts.instances.firstOrNull { it.id == selectedId.value }

    // A change of drop, selected id or server id restarts the analysis, so picking another
    // instance re-analyzes the same files for it.
    val loaded by produceState<Loaded>(initialValue = Loaded.Loading, pending, selectedId.value, server?.id) {
        // Going back to Loading first means the dialog shows the spinner instead of the previous
        // target's analysis while the new one runs.
        value = Loaded.Loading
        value = try {
            // A server takes priority over the selection. Without a server and without a selected
            // instance, the dialog reports that there are no instances instead of analyzing.
            when {
                server != null -> Loaded.Ready(ServerDropService.of(services).analyze(server, pending.paths))
                selected == null -> Loaded.Failed(UiText.of(DropInstallStrings.noInstances))
                else -> Loaded.Ready(services.dropInstall.analyze(selected, pending.paths))
            }
        } catch (e: Exception) {
            // Any exception from the analysis becomes a Failed state, which the content shows as
            // an error banner.
            Loaded.Failed(e.toUiText())
        }
    }
    // At most one of analysis and error is non-null. Both are null while the analysis is loading.
    val analysis = (loaded as? Loaded.Ready)?.analysis
    val error = (loaded as? Loaded.Failed)?.error
    // Targets can only be picked when the drop came without a fixed destination.
    val installTargets = if (fixed == null) insts.instances else emptyList()

    // An empty instances list hides the picker. With a fixed destination, the content falls back
    // to showing the target name of the analysis.
    DropInstallDialogContent(
        analysis = analysis,
        error = error,
        instances = installTargets,
        selectedInstance = selected,
        onInstance = { selectedId.value = it.id },
        onDismiss = onDismiss,
        onInstall = { choice ->
            if (analysis != null) {
                // An install failure is reported through the notifier instead of leaving the
                // dialog open. The order matches the analysis: the server first, then the selected
                // instance.
                try {
                    if (server != null) {
                        ServerDropService.of(services).install(server, analysis, choice)
                    } else if (selected != null) {
                        services.dropInstall.install(selected, analysis, choice)
                    }
                } catch (e: Exception) {
                    services.notifier.error(e.toUiText())
                }
                // The dialog is dismissed after both success and failure, which clears pending in
                // DropInstallHost.
                onDismiss()
            }
        },
        withWorld = { item, world ->
            if (selected != null) services.dropInstall.withWorld(selected, item, world) else item
        },
    )
}

@Composable
internal fun DropInstallDialogContent(
    analysis: DropAnalysis?,
    error: UiText?,
    instances: List<Instance>,
    selectedInstance: Instance?,
    onInstance: (Instance) -> Unit,
    onDismiss: () -> Unit,
    onInstall: (DropChoice) -> Unit,
    withWorld: (DropItem, String) -> DropItem,
) {
    // Keyed on the analysis so a new drop starts from its own defaults.
    var checked by remember(analysis) {
        // The check set holds item indices and is seeded from defaultChecked. Without an analysis
        // it starts empty, and a new analysis, such as one for another instance, reseeds it.
        mutableStateOf(analysis?.items?.filter { it.defaultChecked }?.map { it.index }?.toSet() ?: emptySet())
    }
    // This maps an item index to the name of the chosen world. It is cleared for each analysis,
    // since indices belong to one analysis.
    var worlds by remember(analysis) { mutableStateOf(emptyMap<Int, String>()) }
    // The Iris offer starts checked whenever it has any plan items.
    var irisChecked by remember(analysis) {
        mutableStateOf(analysis?.iris?.items?.isNotEmpty() == true)
    }

    // Items that have a chosen world are rebuilt through withWorld, so their shown fields come
    // from that world. The others pass through unchanged.
    val items = analysis?.items.orEmpty().map { r ->
        worlds[r.index]?.let { withWorld(r, it) } ?: r
    }
    // A checked index counts only while its item is installable, so a checked but blocked item
    // adds nothing to the count.
    val chosenItems = items.filter { it.index in checked && it.installable }
    // The button says "import modpack" only when every counted item is a modpack and Iris is off.
    // Checking Iris switches it back to the counted install label.
    val onlyModpack = chosenItems.isNotEmpty() && chosenItems.all { it.kind == DropKind.MODPACK } && !irisChecked
    // Iris counts as a single install, however many plan items it has. For example, two chosen
    // mods plus an Iris plan of three items gives 3.
    val installCount = chosenItems.size + if (irisChecked && analysis?.iris?.items?.isNotEmpty() == true) 1 else 0
    // A running server blocks installing: it shows the stop-first banner and disables the confirm
    // button.
    val blocked = analysis?.serverRunning == true

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(DropInstallStrings.title()) },
        text = {
            Column(
                Modifier.widthIn(min = 420.dp, max = 620.dp).heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Instance picker when there are instances; otherwise the fixed target name.
                when {
                    // The picker shows each instance as name · Minecraft version loader.
                    instances.isNotEmpty() -> Selector(
                        DropInstallStrings.installInto(), instances, selectedInstance,
                        { "${it.name} · ${it.minecraftVersion} ${it.loader.displayName}" },
                        onInstance,
                        Modifier.fillMaxWidth(),
                    )
                    analysis != null -> Text(
                        "${DropInstallStrings.installInto()}: ${analysis.targetName}",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                when {
                    // An error takes precedence. A null analysis without an error means the
                    // analysis is still loading.
                    error != null -> ErrorBanner(error.text())
                    analysis == null -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(DropInstallStrings.checking(), style = MaterialTheme.typography.bodyMedium)
                    }
                    else -> {
                        // The item rows still render while blocked, so the user can see what would
                        // be installed.
                        if (blocked) ErrorBanner(ServerModsStrings.stopFirst())
                        // A failed lookup is only a note; the items below are still listed.
                        analysis.lookupError?.let {
                            NoteLine(
                                Icons.Outlined.Info,
                                DropInstallStrings.lookupFailed(it.text()),
                            )
                        }
                        // Toggling a row adds or removes its index in the check set, and picking a
                        // world records it under that same index.
                        items.forEach { r ->
                            DropItemRow(
                                item = r,
                                checked = r.index in checked,
                                onCheck = {
                                    checked = if (it) checked + r.index else checked - r.index
                                },
                                onWorld = { world ->
                                    worlds = worlds + (r.index to world)
                                },
                            )
                        }
                        // No Iris offer means no Iris section. An empty offer shows its error, if
                        // there is one.
                        analysis.iris?.let { iris ->
                            if (iris.items.isNotEmpty()) {
                                CheckLine(
                                    checked = irisChecked,
                                    label = DropInstallStrings.irisOffer(iris.title),
                                    icon = Icons.Outlined.FileDownload,
                                    onChange = { irisChecked = it },
                                )
                                // Dependency plan items are not shown as toggles. They are listed
                                // as "also installs" under the Iris line, as title and version.
                                val deps = iris.items.filter { it.dependency }
                                if (deps.isNotEmpty()) {
                                    Text(
                                        DropInstallStrings.alsoInstalls(
                                            deps.joinToString { "${it.candidate.projectTitle} ${it.candidate.versionNumber}" },
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(start = 48.dp),
                                    )
                                }
                            } else {
                                // No Iris items offered: show why, if known.
                                iris.error?.let {
                                    // The Iris line and toggle are replaced by the reason, so
                                    // installCount cannot include Iris here.
                                    NoteLine(
                                        Icons.Outlined.Info,
                                        DropInstallStrings.irisFailed(it.text()),
                                    )
                                }
                            }
                        }
                        // This is shown when no item is installable, which also covers an analysis
                        // with no items at all.
                        if (items.none { it.installable }) {
                            NoteLine(Icons.Outlined.Info, DropInstallStrings.nothingToInstall())
                        }
                    }
                }
            }
        },
        confirmButton = {
            AccentButton(
                if (onlyModpack) DropInstallStrings.importModpack() else DropInstallStrings.install(installCount),
                onClick = { onInstall(DropChoice(checked, worlds, irisChecked)) },
                enabled = analysis != null && installCount > 0 && !blocked,
                icon = Icons.Outlined.FileDownload,
            )
        },
        dismissButton = { TextButton(onDismiss) { Text(CommonStrings.cancel()) } },
    )
}

@Composable
private fun DropItemRow(
    item: DropItem,
    checked: Boolean,
    onCheck: (Boolean) -> Unit,
    onWorld: (String) -> Unit,
) {
    // A non-installable row cannot be toggled and always shows as unchecked, even if its index is
    // in the check set.
    val enabled = item.installable
    val colors = MaterialTheme.colorScheme
    // The pill states the item's lifecycle *state* (installed/duplicate); a gate rejection is
    // shown as "not installable".
    val status = when {
        // The order matters: INSTALLED beats DUPLICATE, and both beat a rejection. A READY item
        // without a rejection gets no pill, and so does a REJECTED status without a rejection.
        item.status == ItemStatus.INSTALLED -> DropInstallStrings.installed()
        item.status == ItemStatus.DUPLICATE -> DropInstallStrings.duplicate()
        item.rejection != null -> DropInstallStrings.notInstallable()
        else -> null
    }
    // A null kind becomes an empty label when it is passed to the row content.
    val kindLabel = item.kind?.let { DropInstallStrings.kind(it)() }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceContainer,
    ) {
        dropItemRowContent(checked, enabled, onCheck, item, colors, status, kindLabel.orEmpty(), onWorld)
    }
}

@Composable
private fun StatusPill(text: String, installed: Boolean) {
    val colors = MaterialTheme.colorScheme
    // The accent tier is used for the installed state; other states stay in the neutral surface tier.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (installed) MaterialTheme.extended.accentContainer else colors.surfaceContainerHighest,
        contentColor = if (installed) MaterialTheme.extended.onAccentContainer else colors.onSurfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the installed state gets the check icon; other states show only the text.
            if (installed) {
                Icon(Icons.Outlined.CheckCircle, null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text(text, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** A full-width toggleable row with a checkbox, an icon and a label. */
@Composable
private fun CheckLine(
    checked: Boolean,
    label: String,
    icon: ImageVector,
    onChange: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The whole row owns the toggle and its checkbox role, so clicking the label or the icon
        // also flips the value.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .focusRing()
                .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox has no click handler, so a click is handled once by the row instead of
            // also by the checkbox.
            Checkbox(checked = checked, onCheckedChange = null)
            Icon(
                icon, contentDescription = null, modifier = Modifier.size(20.dp),
                tint = MaterialTheme.extended.accent,
            )
            Spacer(Modifier.width(10.dp))
            // The label takes the remaining width, which keeps the row full width at any label
            // length.
            Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        }
    }
}



/** Adds or removes an item's index in the checked set. */
private fun dropInstallDialogContentToggle(item: DropItem, checked: MutableState<Set<Int>>, on: Boolean) {
    checked.value = if (on) {
        checked.value + item.index
    } else {
        checked.value - item.index
    }
}

/** Records the world chosen for an item. */
private fun dropInstallDialogContentWorldPicked(item: DropItem, worlds: MutableState<Map<Int, String>>, w: String) {
    worlds.value = worlds.value + (item.index to w)
}

/** Contenido de una fila: casilla, icono, título y detalles, pill de estado,
 *  notas según estado y selector de mundo para data packs. */
@Composable
private fun dropItemRowContent(
    checked: Boolean,
    enabled: Boolean,
    onCheck: (Boolean) -> Unit,
    item: DropItem,
    colors: ColorScheme,
    status: String?,
    kindLabel: String,
    onWorld: (String) -> Unit,
) {
    Column(
        Modifier
            .padding(horizontal = 4.dp, vertical = 6.dp),
    ) {
        // The same checked && enabled rule as the checkbox keeps the toggle semantics consistent
        // with what is shown.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .focusRing()
                    .toggleable(
                        value = checked && enabled,
                        enabled = enabled,
                        role = Role.Checkbox,
                        onValueChange = onCheck,
                    )
                    .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked && enabled, onCheckedChange = null, enabled = enabled)
            // A rejected item gets a block icon in the error colour; other items use their kind
            // icon in the muted colour.
            Icon(
                iconOf(item),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint =
                    if (item.rejection != null) colors.error else colors.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Identified items show where they were found: the version number, or the project
                // title when that is blank, and the provider. Unidentified but installable mods,
                // resource, shader and data packs are labelled as local files instead. Anything
                // else shows nothing here.
                val id = item.identified
                val enzoInfo =
                    when {
                        id != null ->
                            DropInstallStrings.foundOn(
                                id.ref.versionNumber.ifBlank { id.ref.title },
                                providerName(id),
                            )
                        item.kind in
                            setOf(
                                DropKind.MOD,
                                DropKind.RESOURCE_PACK,
                                DropKind.SHADER_PACK,
                                DropKind.DATA_PACK,
                            ) && item.installable -> DropInstallStrings.localFile()
                        else -> null
                    }
                // The detected file name is only added when it differs from the title. The parts
                // are joined with a spaced middle dot.
                Text(
                    listOfNotNull(
                        kindLabel,
                        enzoInfo,
                        item.detected.name.takeIf { it != item.title },
                    ).joinToString("  ·  "),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The target path is shown only for installable items with a non-blank
                // destination.
                if (item.installable && item.destination.isNotBlank()) {
                    Text(
                        "→ ${item.destination}",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The pill uses the accent colours only for INSTALLED.
            status?.let { StatusPill(it, installed = item.status == ItemStatus.INSTALLED) }
        }
        // The 48dp start padding lines the notes up under the title, past the checkbox and the
        // icon.
        Column(
            Modifier.padding(start = 48.dp, end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Some rejection reasons are formatted with the detected detail, and a missing detail
            // is passed as an empty string.
            item.rejection?.let { reason ->
                NoteLine(
                    Icons.Outlined.Block,
                    if (DropInstallStrings.reasonTakesDetail(reason)) {
                        DropInstallStrings.reason(reason)(item.detected.detail ?: "")
                    } else {
                        DropInstallStrings.reason(reason)()
                    },
                    error = true,
                )
            }
            // Warnings, notes, the modpack note and the dependency list appear only for READY
            // items.
            if (item.status == ItemStatus.READY) {
                item.warnings.forEach { w ->
                    NoteLine(Icons.Outlined.WarningAmber, w.text(), warning = true)
                }
                // The hint appears once, after all the warnings, and only when there is at least
                // one.
                if (item.warnings.isNotEmpty()) {
                    Text(
                        DropInstallStrings.warningsHint(),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item.notes.forEach { n -> NoteLine(Icons.Outlined.Info, n.text()) }
                if (item.kind == DropKind.MODPACK) {
                    NoteLine(
                        Icons.Outlined.Info,
                        DropInstallStrings.modpackNote(),
                    )
                }
                if (item.dependencies.isNotEmpty()) {
                    NoteLine(
                        Icons.Outlined.FileDownload,
                        DropInstallStrings.alsoInstalls(
                            item.dependencies.joinToString {
                                "${it.candidate.projectTitle} ${it.candidate.versionNumber}"
                            },
                        ),
                    )
                }
            }
            // Data packs with known worlds and no rejection get a world selector. A choice goes to
            // onWorld, which stores it in the dialog's world map and leads to the item being
            // rebuilt through withWorld.
            if (item.kind == DropKind.DATA_PACK && item.worlds.isNotEmpty() && item.rejection == null) {
                Selector(
                    DropInstallStrings.kindWorld(),
                    item.worlds,
                    item.world,
                    labelOf = { it },
                    onSelect = onWorld,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                )
            }
        }
    }
}


@Composable
private fun NoteLine(
    icon: ImageVector,
    text: String,
    error: Boolean = false,
    warning: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint =
                when {
                    // An error beats a warning when both flags are set. A warning uses the primary
                    // colour, and the icon and text always share one colour.
                    error -> colors.error
                    warning -> colors.primary
                    else -> colors.onSurfaceVariant
                },
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text,
            color =
                when {
                    error -> colors.error
                    warning -> colors.primary
                    else -> colors.onSurfaceVariant
                },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The icon shown for a dropped item: rejected, world, plugin, or its project type. */
private fun iconOf(item: DropItem): ImageVector = when {
    // A rejection beats the kind. Worlds and plugins have their own icons, and every other kind
    // uses the icon of the project type from DropInstallService.typeOf.
    item.rejection != null -> Icons.Outlined.Block
    item.kind == DropKind.WORLD -> Icons.Outlined.Public
    item.kind == DropKind.PLUGIN -> Icons.Outlined.Power
    else -> DropInstallService.typeOf(item.kind).let {
        // Modpacks always use the MODPACK project-type icon, whatever typeOf returns for them.
        if (item.kind == DropKind.MODPACK) ProjectType.MODPACK.icon() else it.icon()
    }
}

/** Display name of the identified project's provider. */
private fun providerName(id: Identified): String = when (id.provider) {
    // This when is an expression over ContentProvider, so it must cover every provider, and a new
    // provider needs a name here before the code compiles.
    ContentProvider.MODRINTH -> "Modrinth"
    ContentProvider.CURSEFORGE -> "CurseForge"
}

