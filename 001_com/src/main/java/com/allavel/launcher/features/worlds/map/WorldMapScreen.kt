/*
 * Shows one world as a map: it loads the world's info off the main thread, picks a dimension, asks
 * the world-map service to render tiles around a focus point, and draws the rendered tiles on a
 * canvas you can pan and zoom, with spawn and player markers. WorldMapScreen owns the load result,
 * the chosen dimension and one MapViewState per destination. MapCanvas reads and changes that same
 * view state from drags, scrolls and buttons. A snapshotFlow over visible() decodes only the tiles
 * in view into a bitmap cache that is kept per dimension. screen(), visible() and the hover label
 * all use one mapping: pixel = (block − view centre) × scale + half the canvas size.
 */
package com.allavel.launcher.features.worlds.map

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allavel.launcher.game.world.map.MapDimension
import com.allavel.launcher.game.world.map.MapMarkers
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap
import java.nio.file.Path
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Edge length of a tile in block coordinates. The tile key (i, j) covers x from i*512 to
 * i*512+512, and at scale s it is drawn round(512*s) pixels wide, for example 256 px at scale 0.5.
 */
private const val TILE = 512
private const val LOADED_TILES = 160

/**
 * Weltkarte: Dimensions-Auswahl, Render-Status und eine zoom- und verschiebbare Kachel-Canvas.
 */
@Composable
fun WorldMapScreen(context: FeatureContext, dest: WorldMapDestination) {
    val services = context.services
    val maps = services.worldMaps

    // Incrementing this counter restarts produceState below and the render LaunchedEffect, because
    // both use it as a key. The world is then loaded again and the render is requested again.
    var reload by remember { mutableStateOf(0) }
    // The value is null while loading and then a Result. runCatching turns an exception from
    // loadWorld into the failure branch of the when below, so it does not crash the screen.
    val world by produceState<Result<MapWorld>?>(null, dest, reload) {
        value = runCatching { withContext(Dispatchers.IO) { loadWorld(maps, dest) } }
    }

    // Null means no chip has been clicked yet, so the first dimension is shown. Keying on dest
    // resets this choice and the view when another world is opened.
    var dimensionId by remember(dest) { mutableStateOf<String?>(null) }
    val view = remember(dest) { MapViewState() }
    val padding = if (context.windowSize.isCompact) 16.dp else 28.dp

    Column(
        modifier = Modifier.fillMaxSize().padding(padding, 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(
            title = dest.worldName,
            subtitle = WorldMapStrings.title(),
            navigator = context.navigator,
            actions = { TooltipIconButton(Icons.Outlined.Refresh, WorldMapStrings.refresh(), onClick = { reload++ }) },
        )

        // The value is copied into a local because a delegated state property cannot be
        // smart-cast. It also lets every branch see one consistent value.
        val current = world
        when {
            current == null -> Box(
                Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }

            current.isFailure -> ErrorBanner(
                message = WorldMapStrings.loadError(current.exceptionOrNull()?.message ?: ""),
                onRetry = { reload++ },
            )

            // getOrThrow cannot throw in this branch or the later ones, because the null and
            // failure cases are matched first.
            !current.getOrThrow().supported -> EmptyState(
                icon = Icons.Outlined.Map,
                title = WorldMapStrings.unsupportedTitle(),
                body = WorldMapStrings.unsupportedBody(),
            )

            current.getOrThrow().dimensions.isNotEmpty() -> {
                val info = current.getOrThrow()
                // A selected id that is no longer in the list falls back to the first dimension.
                // The isNotEmpty check in this branch guarantees there is one.
                val dimension = info.dimensions.firstOrNull { it.id == dimensionId }
                    ?: info.dimensions.first()
                // The view focuses on the player if the player is in this dimension, else on the
                // spawn if it is here, else on null. Null is treated as block (0, 0) below.
                val focus = (info.markers.player?.takeIf { it.dimension == dimension.id })
                    ?: info.markers.spawn?.takeIf { it.dimension == dimension.id }
                val renderKey = maps.renderKey(dest.instanceId, dest.folder, dimension.id)
                // This reads the render result for this world and dimension from the service's
                // shared map. It is null until a render has produced an entry.
                val render = maps.renders.collectAsState().value[renderKey]
                // This is non-null while the render task for this dimension runs. It hides the
                // render-all button and the summary, and it shows the progress bar instead.
                val task by services.tasks.rememberTask(WorldMapService.taskKey(dest.instanceId, dest.folder, dimension.id))

                // This runs only when the dimension changes or on reload. It recentres the view on
                // the focus point and requests a render around it. Panning alone never starts a
                // render.
                LaunchedEffect(dimension.id, reload) {
                    view.centerX = (focus?.x ?: 0.0).toFloat()
                    view.centerZ = (focus?.z ?: 0.0).toFloat()
                    maps.render(dest.instanceId, dest.folder, dest.worldName, dimension, focus?.x ?: 0.0, focus?.z ?: 0.0)
                }

                // Dimensions-Tabs + Render-Aktion in einer Reihe.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    info.dimensions.forEach { d ->
                        FilterChip(
                            selected = d.id == dimension.id,
                            onClick = { dimensionId = d.id },
                            label = { Text(dimensionLabel(d.id)) },
                        )
                    }
                    Box(Modifier.weight(1f, fill = false).padding(start = 8.dp))
                    // The render-all button appears only when a finished result still reports
                    // remaining work and no task is running. It renders around the current view
                    // centre, not the focus point. Its label caps the count at 1024, so a total of
                    // 3000 shows 1024.
                    if (render != null && render.remaining > 0 && task == null) {
                        OutlinedButton(
                            onClick = { maps.render(dest.instanceId, dest.folder, dest.worldName, dimension, view.centerX.toDouble(), view.centerZ.toDouble(), all = true) },
                        ) {
                            Text(WorldMapStrings.renderAll(minOf(render.total, 1024)))
                        }
                    }
                }

                task?.let { LabeledProgress(it.title.text(), it.fraction, detail = it.stage?.text()) }

                // Statuszeile: gerenderte Chunks, Dauer und übersprungene Chunks/Regionen.
                if (render != null && task == null) {
                    // render.millis / 1000.0 gives seconds, so 2500 ms shows as 2.5. The skipped
                    // suffix appears only when the three counters sum above zero, and skipped and
                    // unsupported chunks are reported together as one number.
                    Text(
                        WorldMapStrings.summary(render.done, render.total, render.millis / 1000.0) +
                            if (render.skippedChunks + render.unsupportedChunks + render.failedRegions > 0) {
                                "  ·  " + WorldMapStrings.skipped(render.skippedChunks + render.unsupportedChunks, render.failedRegions)
                            } else {
                                ""
                            },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // With no render yet, the tiles are empty, so the canvas shows only the markers
                // and the outline.
                MapCanvas(
                    view = view,
                    tiles = render?.tiles.orEmpty(),
                    markers = info.markers,
                    dimension = dimension,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }

            else -> EmptyState(
                icon = Icons.Outlined.Map,
                title = WorldMapStrings.emptyTitle(),
                body = WorldMapStrings.emptyBody(),
            )
        }
    }
}

/**
 * The three vanilla dimension ids get translated names. Any other id, such as a modded dimension,
 * is shown as its raw id.
 */
@Composable
private fun dimensionLabel(id: String): String = when (id) {
    "minecraft:overworld" -> WorldMapStrings.overworld()
    "minecraft:the_nether" -> WorldMapStrings.nether()
    "minecraft:the_end" -> WorldMapStrings.end()
    else -> id
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MapCanvas(
    view: MapViewState,
    tiles: Map<Pair<Int, Int>, Path>,
    markers: MapMarkers,
    dimension: MapDimension,
    modifier: Modifier,
) {
    // Bitmap-Cache der sichtbaren Kacheln, je Dimension neu angelegt.
    val bitmaps = remember(dimension.id) { mutableStateMapOf<Path, ImageBitmap>() }
    // The measurer and the two labels are resolved during composition, so the draw lambda only
    // uses plain values.
    val measurer = rememberTextMeasurer()
    val spawnLabel = WorldMapStrings.spawn()
    val playerLabel = WorldMapStrings.player()
    // This is the canvas size in pixels, set by onSizeChanged. It stays zero until the first
    // layout, so visible() returns nothing and the hover label falls back to the view centre.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // This is wrapped in State so the long-running effect below, which is keyed only on the
    // dimension, sees tile maps that arrive later as the render progresses. Reading it inside
    // snapshotFlow also makes new tiles re-emit the visible set.
    val currentTiles by rememberUpdatedState(tiles)

    // The flow re-emits whenever snapshot state read by visible() changes. conflate drops
    // intermediate visible sets while a slow decode is running, so only the newest set is
    // processed next.
    LaunchedEffect(dimension.id) {
        snapshotFlow { visible(view, size, currentTiles) }
            .conflate()
            .collect { visible ->
                val wanted = visible
                // Nicht mehr sichtbare Kacheln wieder freigeben.
                bitmaps.keys.toList().forEach { if (it !in wanted) bitmaps.remove(it) }
                // Missing tiles are decoded one at a time on the IO dispatcher. A read or decode
                // failure stores nothing, so that tile is tried again on the next emission.
                wanted.forEach { path ->
                    if (bitmaps[path] != null) return@forEach
                    val bitmap = runCatching {
                        withContext(Dispatchers.IO) {
                            java.nio.file.Files.newInputStream(path).use { it.readAllBytes() }
                                .decodeToImageBitmap()
                        }
                    }.getOrNull() ?: return@forEach
                    // Writing into the state map invalidates the Canvas, which reads this map, so
                    // each tile appears as soon as it is decoded.
                    bitmaps[path] = bitmap
                }
            }
    }

    // This is the pointer position in canvas pixels. It is null after the pointer leaves, and the
    // coordinate label then shows the view centre.
    var hover by remember { mutableStateOf<Offset?>(null) }
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            val outline = MaterialTheme.colorScheme.outlineVariant
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .onSizeChanged { size = it }
                    // Drag = Pan (in Blockkoordinaten, damit der Zoom nicht mitskaliert).
                    .pointerInput(Unit) {
                        // Dividing the drag pixels by the scale converts them to blocks, so a 100
                        // px drag at scale 2 moves the centre 50 blocks. Subtracting the distance
                        // makes the map follow the pointer.
                        detectDragGestures { change, drag ->
                            change.consume()
                            view.centerX -= drag.x / view.scale
                            view.centerZ -= drag.y / view.scale
                        }
                    }
                    // Scroll = Zoom.
                    .onPointerEvent(PointerEventType.Scroll) { e ->
                        val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                        // The factor is 1.25^-dy, so dy = 1 gives 0.8 (zoom out) and dy = -1 gives
                        // 1.25 (zoom in).
                        if (dy != 0f) view.zoom(1.25f.pow(-dy))
                    }
                    .onPointerEvent(PointerEventType.Move) { e ->
                        hover = e.changes.firstOrNull()?.position
                    }
                    .onPointerEvent(PointerEventType.Exit) {
                        hover = null
                    },
            ) {
                // The canvas centre is where the view centre block is drawn.
                val cx = this.size.width / 2f
                val cz = this.size.height / 2f
                // Magnified tiles are drawn without filtering so block pixels stay sharp. Shrunk
                // tiles get low filtering.
                val quality = if (view.scale >= 1f) FilterQuality.None else FilterQuality.Low
                // coerceAtLeast(1) keeps dstSize positive when a very small scale would round the
                // tile width to zero.
                val tilePx = (TILE * view.scale).roundToInt().coerceAtLeast(1)

                // All tiles are iterated, but only those with a decoded bitmap are drawn. Tiles
                // still decoding are simply left out for this frame.
                for ((pos, path) in tiles) {
                    val bitmap = bitmaps[path] ?: continue
                    val origin = screen(view, cx, cz, pos.first * TILE.toDouble(), pos.second * TILE.toDouble())
                    // A tile is skipped when it lies entirely past any edge of the canvas. Its
                    // origin is its top-left corner, and it extends tilePx to the right and down.
                    if (origin.x > this.size.width || origin.y > this.size.height
                        || origin.x + tilePx < 0 || origin.y + tilePx < 0
                    ) continue
                    drawImage(
                        bitmap,
                        dstOffset = IntOffset(origin.x.roundToInt(), origin.y.roundToInt()),
                        dstSize = IntSize(tilePx, tilePx),
                        filterQuality = quality,
                    )
                }

                // Markers are drawn only for the dimension they belong to. The player is drawn
                // after the spawn, so the player marker lies on top when they overlap.
                markers.spawn?.takeIf { it.dimension == dimension.id }
                    ?.let { marker(screen(view, cx, cz, it.x, it.z), Color(0xFF2E7D32), spawnLabel, measurer) }
                markers.player?.takeIf { it.dimension == dimension.id }
                    ?.let { marker(screen(view, cx, cz, it.x, it.z), Color(0xFFD32F2F), playerLabel, measurer) }

                // The outline is drawn last so the tiles never cover it.
                drawRect(outline, style = Stroke(1f))
            }

            // Schwebende Karten-Aktionen.
            Column(
                modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each button press zooms by a factor of 1.5 in or out.
                TooltipIconButton(Icons.Outlined.Add, WorldMapStrings.zoomIn(), onClick = { view.zoom(1.5f) }, focusable = true)
                TooltipIconButton(Icons.Outlined.Remove, WorldMapStrings.zoomOut(), onClick = { view.zoom(1f / 1.5f) }, focusable = true)
                // These buttons move the centre to the marker without changing the scale. They
                // appear only when that marker is in the shown dimension.
                markers.player?.takeIf { it.dimension == dimension.id }?.let {
                    TooltipIconButton(Icons.Outlined.MyLocation, WorldMapStrings.centerPlayer(), onClick = { view.centerX = it.x.toFloat(); view.centerZ = it.z.toFloat() }, focusable = true)
                }
                markers.spawn?.takeIf { it.dimension == dimension.id }?.let {
                    TooltipIconButton(Icons.Outlined.Home, WorldMapStrings.centerSpawn(), onClick = { view.centerX = it.x.toFloat(); view.centerZ = it.z.toFloat() }, focusable = true)
                }
            }
            // Blockkoordinate unter dem Zeiger (sonst die Kartenmitte) + Zoomstufe.
            val h = hover
            // This inverts screen(): block = centre + (pixel − half size) / scale, rounded down
            // with floor. At centre 0 and scale 2, a pointer 1 px left of the middle gives -0.5,
            // which floors to -1. Without a pointer, toInt truncates toward zero instead.
            val label = if (h != null && size != IntSize.Zero) {
                "X ${floor(view.centerX + (h.x - size.width / 2f) / view.scale).toInt()}  Z ${floor(view.centerZ + (h.y - size.height / 2f) / view.scale).toInt()}"
            } else {
                "X ${view.centerX.toInt()}  Z ${view.centerZ.toInt()}"
            }
            Text(
                label + "  ·  " + zoomLabel(view.scale),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f),
                        MaterialTheme.shapes.small,
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * A scale of 4 shows "4:1" and 0.25 shows "1:4". Scales near 1 round, so 1.25 gives "1:1" and 0.8
 * gives "1:1" as well.
 */
private fun zoomLabel(scale: Float): String = if (scale >= 1f) "${scale.roundToInt()}:1" else "1:${(1 / scale).roundToInt()}"

/** Kreis-Marker mit Label; außerhalb des Sichtbereichs wird nichts gezeichnet. */
private fun DrawScope.marker(
    at: Offset,
    color: Color,
    label: String,
    measurer: TextMeasurer,
) {
    // The 40 px margin still draws a marker whose centre lies just outside the canvas, so its
    // circle and label can reach into view.
    if (at.x < -40 || at.y < -40 || at.x > size.width + 40 || at.y > size.height + 40) return
    // A white circle of radius 8 under a coloured one of radius 6 leaves a 2 px white ring.
    drawCircle(Color.White, radius = 8f, center = at)
    drawCircle(color, radius = 6f, center = at)
    val layout = measurer.measure(label, TextStyle(color = Color.White, fontSize = 12.sp))
    // The label sits 10 px right of the point and is centred vertically on it.
    val topLeft = Offset(at.x + 10f, at.y - layout.size.height / 2f)
    // The backdrop is the text box padded by 4 px horizontally and 2 px vertically, in translucent
    // black.
    drawRect(Color(0xB0000000), topLeft - Offset(4f, 2f), Size(layout.size.width + 8f, layout.size.height + 4f))
    drawText(layout, topLeft = topLeft)
}

/**
 * Example: with centre (100, 0), scale 2 and canvas centre (400, 300), block (150, -10) maps to
 * (500, 280).
 */
private fun screen(view: MapViewState, cx: Float, cz: Float, x: Double, z: Double): Offset =
    Offset(
        ((x - view.centerX) * view.scale + cx).toFloat(),
        ((z - view.centerZ) * view.scale + cz).toFloat(),
    )

/**
 * This finds the range of tile indexes that the viewport covers, then keeps the paths whose keys
 * fall in that range. Example: width 800, scale 1 and centerX 0 give halfW 400, so minX =
 * floor(-400/512) = -1 and maxX = floor(400/512) = 0.
 */
private fun visible(view: MapViewState, size: IntSize, tiles: Map<Pair<Int, Int>, Path>): List<Path> {
    // Before the first layout, nothing counts as visible, so no decoding starts.
    if (size == IntSize.Zero) return emptyList()
    val halfW = size.width / 2f / view.scale
    val halfH = size.height / 2f / view.scale
    val minX = floor((view.centerX - halfW) / TILE).toInt()
    val maxX = floor((view.centerX + halfW) / TILE).toInt()
    val minZ = floor((view.centerZ - halfH) / TILE).toInt()
    val maxZ = floor((view.centerZ + halfH) / TILE).toInt()
    return tiles.filter { (key, _) -> key.first in minX..maxX && key.second in minZ..maxZ }.values.toList()
}
