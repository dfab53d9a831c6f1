package com.allavel.launcher.features.skins

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.focusRing
import com.allavel.launcher.ui.theme.reducedMotion
import kotlinx.coroutines.delay

/**
 * Interactive 3D skin preview: drag or arrow keys rotate, mouse wheel and +/-
 * zoom. Renders offscreen with SkinRenderer and blits into the Compose surface.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SkinViewer3D(
    skin: SkinPixels?,
    slim: Boolean,
    cape: SkinPixels?,
    showCape: Boolean,
    state: SkinViewState,
    description: String,
    modifier: Modifier = Modifier,
    autoRotate: Boolean = !reducedMotion,
) {
    // Scene is only re-assembled when skin, model or cape change.
    val scene = remember(skin, slim, cape) { sceneOf(skin, slim, cape) }
    // Remembered so every draw of this viewer reuses the same converter.
    val convert = remember { FrameConverter() }
    val viewerFocus = remember { FocusRequester() }
    // The draw block reads showCape through this State, so it always sees the latest value.
    val latestShowCape by rememberUpdatedState(showCape)

    // Resolved during composition and captured by the accessibility actions below.
    val rotateLeft = SkinsStrings.rotateLeft()
    val rotateRight = SkinsStrings.rotateRight()
    val zoomIn = SkinsStrings.zoomIn()
    val zoomOut = SkinsStrings.zoomOut()
    val reset = SkinsStrings.resetView()

    // Idle auto-rotation runs only while the app window has focus, and not at
    // all when autoRotate is off (by default under reduced motion).
    val windowFocused = if (autoRotate) LocalWindowInfo.current.isWindowFocused else false
    // The effect sits inside this branch, so losing window focus removes it and cancels the loop.
    // Regaining focus starts a fresh loop with last reset to 0.
    if (windowFocused) {
        LaunchedEffect(state) {
            var last = 0L
            while (true) {
                val now = withFrameNanos { it }
                // The first frame after the loop starts has no previous timestamp, so it steps by
                // 0. Later gaps are capped at 0.1 s: a 40 ms gap steps 0.04, a 300 ms stall steps
                // only 0.1.
                val dt = if (last == 0L) 0f else ((now - last) / 1e9f).coerceAtMost(0.1f)
                state.idleStep(dt)
                last = now
                // One idle step every 25 ms.
                delay(25)
            }
        }
    }

    Box(
        modifier = modifier
            .semantics {
                contentDescription = description
                role = Role.Image
                // Screen-reader users get the same controls as keyboard users.
                customActions = listOf(
                    CustomAccessibilityAction(rotateLeft) { state.rotate(-45f, 0f); true },
                    CustomAccessibilityAction(rotateRight) { state.rotate(45f, 0f); true },
                    CustomAccessibilityAction(zoomIn) { state.zoomBy(1.15f); true },
                    CustomAccessibilityAction(zoomOut) { state.zoomBy(1f / 1.15f); true },
                    CustomAccessibilityAction(reset) { state.reset(); true },
                )
            }
            // Focusable so keyboard input lands here: arrow keys rotate, +/-
            // zoom, Home resets. The focus ring frames it like any
            // other control.
            .focusRing(RoundedCornerShape(16.dp))
            .focusRequester(viewerFocus)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.key) {
                    Key.DirectionLeft -> state.rotate(-15f, 0f)
                    Key.DirectionRight -> state.rotate(15f, 0f)
                    Key.DirectionUp -> state.rotate(0f, 15f)
                    Key.DirectionDown -> state.rotate(0f, -15f)
                    Key.Plus, Key.Equals, Key.NumPadAdd -> state.zoomBy(1.15f)
                    Key.Minus, Key.NumPadSubtract -> state.zoomBy(1f / 1.15f)
                    Key.MoveHome, Key.Zero, Key.NumPad0 -> state.reset()
                    else -> return@onKeyEvent false
                }
                // Handled keys report consumption; any other key returned false above, so it keeps
                // propagating.
                true
            }
            .focusable()
            .pointerInput(state) {
                // Pressing the viewer gives it keyboard focus.
                detectTapGestures(onPress = { viewerFocus.requestFocus() })
            }
            // Dragging rotates the model; each drag change is consumed so the
            // content around the viewer doesn't pick the gesture up.
            .pointerInput(state) {
                // At 0.5 degrees per pixel, a 90 px horizontal drag rotates 45 degrees. The
                // dragging flag is cleared on both end and cancel.
                detectDragGestures(
                    onDragStart = { state.dragging = true },
                    onDragEnd = { state.dragging = false },
                    onDragCancel = { state.dragging = false },
                    onDrag = { change, drag ->
                        change.consume()
                        state.rotate(drag.x * 0.5f, drag.y * 0.5f)
                    },
                )
            }
            .onPointerEvent(PointerEventType.Scroll) { event ->
                val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                if (dy != 0f) {
                    // Each wheel event zooms one fixed step whatever its magnitude; scrolling up
                    // (negative dy) zooms in.
                    state.zoomBy(if (dy < 0f) 1.15f else 1f / 1.15f)
                    // Mouse-wheel scrolling is claimed by the viewer, not
                    // handed to the content around it.
                    event.changes.forEach { it.consume() }
                }
            }
            .drawBehind {
                drawScene(scene, state, latestShowCape, convert)
            },
    )
}

private fun DrawScope.drawScene(
    scene: SkinScene,
    state: SkinViewState,
    showCape: Boolean,
    converter: FrameConverter,
) {
    val w = size.width.toInt()
    val h = size.height.toInt()
    // A zero-width or zero-height layout draws nothing and never asks the converter for a frame.
    if (w <= 0 || h <= 0) return
    val frame = converter.frame(w, h)
    SkinRenderer.render(scene, state.camera, frame, showCape = showCape)
    // Counts the frames the 3D view actually rendered.
    state.framesDrawn++
    converter.image(frame).use { image ->
        drawIntoCanvas { canvas -> canvas.nativeCanvas.drawImage(image, 0f, 0f) }
    }
}

/**
 * Static front-facing preview for a selection grid cell, cached per [key]
 * through [SkinThumbnails]. [height] decides the render size.
 */
@Composable
fun SkinThumbnail(
    key: String,
    skin: SkinPixels?,
    slim: Boolean,
    height: Dp,
    description: String,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The thumbnail is narrower than it is tall: half the height plus 8dp.
    val w = with(density) { ((height / 2) + 8.dp).roundToPx() }
    val h = with(density) { height.roundToPx() }
    // Re-fetched only when the key, skin, model or pixel size changes.
    val img = remember(key, skin, slim, w, h) {
        SkinThumbnails.get(
            key = if (skin == null) "placeholder" else key,
            scene = sceneOf(skin, slim, null),
            camera = THUMBNAIL_CAMERA,
            width = w,
            height = h,
        )
    }
    Box(
        modifier = modifier
            .size(width = (height / 2) + 8.dp, height = height)
            .semantics {
                contentDescription = description
                role = Role.Image
            }
            .drawBehind {
                drawImage(img)
            },
    )
}

/** Camera used for the grid thumbnails. */
val THUMBNAIL_CAMERA = SkinCamera(yaw = 25f, pitch = 10f, zoom = 1.15f)

/** Degrees of rotation per pixel of drag. */
private const val DRAG_DEGREES_PER_PX = 0.5f

/**
 * A null skin, or one SkinScene rejects by throwing, falls back to the placeholder skin. The slim
 * flag and cape are still applied.
 */
internal fun sceneOf(skin: SkinPixels?, slim: Boolean, cape: SkinPixels?): SkinScene =
    skin?.let { runCatching { SkinScene(it, slim = slim, cape = cape) }.getOrNull() }
        ?: SkinScene(SkinRenderer.placeholder, slim, cape)

internal fun renderSkinImage(
    scene: SkinScene,
    camera: SkinCamera,
    width: Int,
    height: Int,
    showCape: Boolean = true,
): ImageBitmap {
    // Uses its own converter, so it shares nothing with a live viewer. The Compose bitmap is made
    // before the image is closed.
    val convert = FrameConverter()
    val bytes = convert.frame(width, height)
    SkinRenderer.render(scene, camera, bytes, showCape = showCape)
    return convert.image(bytes).use { image ->
        image.toComposeImageBitmap()
    }
}
