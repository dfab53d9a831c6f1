/*
 * Adds a beta screenshots sub-tab to an instance page and renders it as a thumbnail grid with a
 * full-size viewer dialog. ScreenshotsTab only registers the tab and hands rendering to
 * ScreenshotsView. ScreenshotsView loads the list off the UI thread and keeps three pieces of
 * state: a reload counter that restarts the load, the open viewer index, and the screenshot
 * waiting for delete confirmation. Tiles and the viewer each load images through rememberFileImage
 * at different size limits. Copy and delete run through ioAction, which moves the work to the IO
 * dispatcher and reports failures through the notifier.
 */
package com.allavel.launcher.features.screenshots

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.net.ImageCache
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.plural
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.TooltipIconButton
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Instance sub-tab (beta, behind [BetaFeature.INSTANCE_FILES]) listing the instance's captures. */
internal object ScreenshotsTab : InstanceTab {
    override val id = "screenshots"
    override val order = 30
    override val title = ScreenshotsStrings.tab
    override val icon: ImageVector = Icons.Outlined.PhotoLibrary
    override val beta: BetaFeature = BetaFeature.INSTANCE_FILES

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) =
        ScreenshotsView(context, instance)

    /**
     * Delegates unchanged to the InstanceTab default, so this override adds no condition of its
     * own beyond what the default does with the beta flag.
     */
    override fun isVisible(settings: LauncherSettings): Boolean = super.isVisible(settings)

}

/**
 * The instance's screenshots: a thumbnail grid plus a viewer dialog with navigation.
 */
@Composable
fun ScreenshotsView(context: FeatureContext, instance: Instance) {
    val app = context.services
    val gameDir = app.instances.gameDir(instance.id)
    // Used only as a produceState key: each increment from refresh, retry or a finished delete
    // restarts the list load.
    var reload by remember { mutableIntStateOf(0) }
    var viewer by remember { mutableStateOf<Int?>(null) } // index of the open screenshot
    // Non-null means the ConfirmDialog at the bottom of the view is shown for this screenshot; the
    // viewer's delete button only sets it and never deletes directly.
    var pendingDelete by remember { mutableStateOf<Screenshot?>(null) }
    // Copy and delete jobs are launched in this scope, so they are cancelled when the view leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Null only before the first load completes. On a reload the previous Result stays in place
    // until the new one is assigned, so a refresh keeps showing the old grid instead of the
    // spinner.
    val shots by produceState<Result<List<Screenshot>>?>(null, instance.id, reload) {
        // runCatching turns an IO error into a failed Result, which the when block below shows as
        // an error banner instead of crashing the composition.
        value = runCatching { withContext(Dispatchers.IO) { Screenshots.list(gameDir) } }
    }

    Column(Modifier.fillMaxSize()) {
        // getOrNull is null both while loading and on failure, so the header title is empty in
        // both cases.
        val loaded = shots?.getOrNull()
        val title = when (loaded) {
            null -> ""
            else -> ScreenshotsStrings.count.plural(loaded.size, ScreenshotsStrings.countOne)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
            TooltipIconButton(Icons.Outlined.Refresh, ScreenshotsStrings.refresh(), onClick = { reload++ })
            // Opens the screenshots folder under the game directory directly, whether or not the
            // list loaded.
            TooltipIconButton(Icons.Outlined.FolderOpen, CommonStrings.openFolder(), onClick = { DesktopIntegration.openFolder(gameDir.resolve("screenshots")) })
        }

        when {
            // Branch order matters: the null case is handled first, so the later shots!! calls
            // cannot hit a null.
            shots == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // Shows the exception's message; retry bumps reload just like the refresh button does.
            shots!!.isFailure -> ErrorBanner(ScreenshotsStrings.loadError(shots!!.exceptionOrNull()!!.toUiText().text()), onRetry = { reload++ })
            shots!!.getOrThrow().isEmpty() -> EmptyState(Icons.Outlined.PhotoLibrary, ScreenshotsStrings.empty(), ScreenshotsStrings.emptyBody())
            else -> {
                val list = shots!!.getOrThrow()
                val gridState = rememberLazyGridState()
                // weight(1f) makes the grid take the height left below the header row, which
                // bounds the lazy grid and gives the scrollbar a fixed track.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // Adaptive fits as many columns of at least 220dp as the width allows. With
                    // 700dp, the 12dp end padding that leaves room for the scrollbar and 10dp
                    // gaps: (688 + 10) / (220 + 10) gives 3 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(220.dp),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying by path lets a tile keep its loaded thumbnail when a reload
                        // reorders or shrinks the list; indexOf maps the clicked item back to its
                        // position in the current list.
                        items(list, key = { it.path.toString() }) { shot ->
                            ScreenshotTile(shot, onOpen = { viewer = list.indexOf(shot) })
                        }
                    }
                    VerticalScrollbar(rememberScrollbarAdapter(gridState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                }

                // The viewer shows the selected index; paging through it updates the selection.
                viewer?.let { start ->
                    ScreenshotViewer(
                        shots = list,
                        index = start,
                        onIndex = { viewer = it },
                        onDismiss = { viewer = null },
                        onCopy = { shot -> app.ioCopy(scope, shot) },
                        onDelete = { shot -> pendingDelete = shot },
                    )
                }
            }
        }
    }

    // Placed outside the Column so the confirmation can show over the viewer dialog. Confirming
    // closes the viewer first, so it never shows an index into a list the delete is about to
    // shrink.
    pendingDelete?.let { shot ->
        ConfirmDialog(
            title = ScreenshotsStrings.deleteTitle(shot.name),
            message = ScreenshotsStrings.deleteBody(),
            confirmLabel = CommonStrings.delete(),
            onConfirm = {
                viewer = null
                app.ioAction(scope) {
                    // reload++ only runs if the move returns normally; if it throws, ioAction
                    // reports the error and the list is not reloaded.
                    app.trash.move(shot.path, "screenshots", instance.id)
                    reload++
                }
            },
            onDismiss = { pendingDelete = null },
            destructive = true,
        )
    }
}

/**
 * Loads an image file through the shared [ImageCache], keyed by path and maximum size; null while loading.
 */
@Composable
private fun rememberFileImage(path: Path, maxDim: Int?): LoadedImage? {
    val cache = LocalAppServices.current.images
    return produceState<LoadedImage?>(null, path, maxDim) {
        // A load failure still produces a LoadedImage, with a null bitmap. Callers can therefore
        // tell "still loading" (null result) apart from "loaded but no bitmap" (null bitmap).
        // Changing path or maxDim restarts the load.
        value = LoadedImage(runCatching { cache.loadFile(path, maxDim) }.getOrNull())
    }.value
}

/**
 * Clickable card showing a cropped thumbnail, the file name, and a line with relative age and
 * size.
 */
@Composable
fun ScreenshotTile(shot: Screenshot, onOpen: () -> Unit) {
    val language = LocalLanguage.current
    // The thumbnail limit is 180dp in pixels, so it scales with density: at density 2 it is 360
    // pixels.
    val maxDim = with(LocalDensity.current) { 180.dp.roundToPx() }
    val bitmap = rememberFileImage(shot.path, maxDim)?.bitmap
    Card(
        onClick = onOpen,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Crop fills the fixed 16:9 frame whatever the image's aspect. The placeholder icon shows
        // both while loading and when no bitmap could be loaded.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            if (bitmap != null) {
                Image(bitmap, shot.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(
                    Icons.Outlined.Image,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(shot.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            // Age and size share one line, capped at one line so every tile keeps the same height.
            Text(
                Formatters.relativeTime(shot.modified, language) + "  ·  " + Formatters.bytes(shot.sizeBytes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Dialog showing one screenshot with back/forward navigation and file actions. */
@Composable
private fun ScreenshotViewer(
    shots: List<Screenshot>,
    index: Int,
    onIndex: (Int) -> Unit,
    onDismiss: () -> Unit,
    onCopy: (Screenshot) -> Unit,
    onDelete: (Screenshot) -> Unit,
) {
    // Returns without drawing when the index is outside the list, for example after a delete and
    // reload leave fewer items.
    val shot = shots.getOrNull(index) ?: return
    // Requests the image with a maxDim of 2160, much larger than the 180dp tile thumbnail, so the
    // dialog shows a fuller-resolution load.
    val image = rememberFileImage(shot.path, 2160)
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth is off, so these fractions size the dialog relative to the
        // window: 92% of the width and 90% of the height.
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Position is shown 1-based: index 0 of 5 reads "1 / 5".
                    Text(shot.name + "  ·  ${index + 1} / ${shots.size}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    TooltipIconButton(Icons.Outlined.ContentCopy, ScreenshotsStrings.copyImage(), onClick = { onCopy(shot) })
                    TooltipIconButton(Icons.Outlined.FolderOpen, ScreenshotsStrings.showInFolder(), onClick = { DesktopIntegration.openFolder(shot.path.parent) })
                    TooltipIconButton(Icons.Outlined.DeleteOutline, CommonStrings.delete(), onClick = { onDelete(shot) })
                    TooltipIconButton(Icons.Outlined.Close, CommonStrings.close(), onClick = onDismiss)
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    TooltipIconButton(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        ScreenshotsStrings.previous(),
                        onClick = { onIndex((index - 1 + shots.size) % shots.size) },
                        enabled = shots.size > 1,
                    )
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        val bitmap = image?.bitmap
                        when {
                            // A null image means the load is still running; a loaded image with a
                            // null bitmap falls through to the too-large message.
                            image == null ->
                                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                            bitmap == null -> Text(ScreenshotsStrings.tooLarge(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            else -> Image(bitmap, shot.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                    }
                    TooltipIconButton(
                        Icons.AutoMirrored.Outlined.ArrowForward,
                        ScreenshotsStrings.next(),
                        onClick = { onIndex((index + 1) % shots.size) },
                        enabled = shots.size > 1,
                    )
                }
            }
        }
    }
}

/** Runs [block] on the IO dispatcher and reports a failure through the notifier. */
private fun AppServices.ioAction(scope: CoroutineScope, block: () -> Unit) = scope.launch {
    try {
        withContext(Dispatchers.IO) { block() }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // Any other failure inside block becomes a UI message instead of escaping the coroutine.
        notifier.error(e.toUiText())
    }
}

/** Copies a screenshot to the clipboard off the UI thread and confirms through the notifier. */
private fun AppServices.ioCopy(scope: CoroutineScope, shot: Screenshot) = ioAction(scope) {
    DesktopIntegration.copyImageToClipboard(shot.path)
    // Reached only if the clipboard copy did not throw; otherwise ioAction reports the error
    // instead.
    notifier.info(UiText.of(ScreenshotsStrings.imageCopied))
}
