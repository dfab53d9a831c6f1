/*
 * Draws the in-app window chrome for a desktop Compose window: a title bar with logo, name,
 * optional section text, vector caption buttons and, for undecorated windows, a caption gesture
 * handler and window menu. WindowFrame is the entry point: it decides whether a bar is drawn, pads
 * the content by the bar height, stacks the bar over it and adds edge resize handles. All window
 * actions go through the shared WindowChrome, whose mode, maximized and fullscreen flags pick
 * which pieces appear. Bar and button bounds are written into a BarParts kept per chrome as each
 * piece is laid out.
 */
package com.allavel.launcher.ui.window

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.theme.LocalA11y
import com.allavel.launcher.ui.theme.focusRing
import com.allavel.launcher.ui.theme.motionSpec

/**
 * Breadcrumb label: `null` section → no breadcrumb,
 * blank page → section only (no dangling separator), else `section › page`.
 */
internal fun breadcrumbText(section: String?, page: String?): String? = when {
    // A null section means no breadcrumb even when page has text, e.g. (null, "Home") gives null.
    section == null -> null
    // Blank or whitespace page keeps just the section, e.g. ("Games", "  ") gives "Games";
    // otherwise the page is trimmed, so ("Games", " All ") gives "Games › All".
    page.isNullOrBlank() -> section
    else -> "$section › ${page.trim()}"
}

/**
 * The in-app title bar: logo, app name and optional section, caption buttons when the mode has
 * them, and a window menu for undecorated windows. All colors are Material tokens so themes
 * re-skin it. Caption and button bounds are reported to [BarParts].
 */
@Composable
fun TitleBar(
    chrome: WindowChrome,
    section: String?,
    uiScale: Float,
    modifier: Modifier = Modifier,
) {
    // Focus picks the color for the app name and the caption glyphs; the section text always uses
    // onSurfaceVariant, so only the name dims when the window loses focus.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val colors = MaterialTheme.colorScheme
    val content = if (windowFocused) colors.onSurface else colors.onSurfaceVariant
    // Keyed on chrome, so a new chrome instance gets a fresh BarParts and no bounds carry over
    // from the old one.
    val parts = remember(chrome) { BarParts(chrome) }
    // Restarts when chrome changes and runs the dispose step of ResetGeometryOnDispose when the
    // bar leaves composition.
    DisposableEffect(chrome) { ResetGeometryOnDispose(chrome) }
    // Set true only by the undecorated caption gesture through onMenu; cleared by dismissal or by
    // any menu item.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(TitleBarDefaults.height(chrome.mode, uiScale))
            .background(colors.surfaceContainerLow)
            .onGloballyPositioned { parts.caption = it.boundsInWindow().toPx() }
            .then(
                if (chrome.mode == TitleBarMode.UNDECORATED) {
                    // Only undecorated windows get the caption gesture handler; every other mode
                    // chains an empty Modifier, which leaves the chain unchanged.
                    Modifier.undecoratedCaption(chrome) { menu = true }
                } else {
                    Modifier
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clearance for the mac traffic lights (scaled against uiScale); small inset elsewhere.
        Spacer(Modifier.width(if (chrome.mode == TitleBarMode.MAC_TRANSPARENT) (78f / uiScale).dp else 12.dp))
        // Decorative logo with a null description, so screen readers skip it.
        Image(
            imageVector = AllavelIcons.logo,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        // Gap between logo and name; the name row after it takes all leftover width through
        // weight(1f), so the caption buttons keep their fixed width.
        Spacer(Modifier.width(8.dp))
        // App name, then "  ·  <section>" when a section is given; the section truncates so it
        // never collides with the caption buttons.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One line with no ellipsis, so the name clips rather than wraps when space runs out.
            Text(
                text = "Nimbus Launcher",
                color = content,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            if (section != null) {
                Text(
                    text = "  ·  $section",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // Each button reports its own window bounds into the matching BarParts field through
        // onPlaced.
        if (chrome.mode.hasButtons) {
            CaptionButton(
                Glyph.MINIMIZE,
                TitleBarStrings.minimize(),
                content,
                onClick = chrome::minimize,
            ) { parts.minimize = it }
            // Glyph and label both follow chrome.maximized; hover and press state can also come
            // from chrome, so the button lights up even when Compose sees no pointer over it.
            CaptionButton(
                if (chrome.maximized) Glyph.RESTORE else Glyph.MAXIMIZE,
                if (chrome.maximized) TitleBarStrings.restore() else TitleBarStrings.maximize(),
                content,
                onClick = chrome::toggleMaximize,
                externalHover = chrome.maximizeHover,
                externalPressed = chrome.maximizePressed,
            ) { parts.maximize = it }
            CaptionButton(Glyph.CLOSE, TitleBarStrings.close(), content, onClick = chrome::close) {
                parts.close = it
            }
        }
        if (chrome.mode == TitleBarMode.UNDECORATED) {
            // Undecorated window has no system frame → give it an app menu.
            Box {
                // The Box sits at the end of the row, so the menu anchors near the right edge of
                // the bar.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each item closes the menu before calling chrome, so the menu is gone even if
                    // the action changes the window state.
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (chrome.maximized) {
                                    TitleBarStrings.restore()
                                } else {
                                    TitleBarStrings.maximize()
                                },
                            )
                        },
                        onClick = { menu = false; chrome.toggleMaximize() },
                    )
                    DropdownMenuItem(
                        text = { Text(TitleBarStrings.minimize()) },
                        onClick = { menu = false; chrome.minimize() },
                    )
                    DropdownMenuItem(
                        text = { Text(TitleBarStrings.fullScreen()) },
                        trailingIcon = { Text(TitleBarStrings.fullScreen()) },
                        onClick = { menu = false; chrome.toggleFullscreen() },
                    )
                    DropdownMenuItem(
                        text = { Text(TitleBarStrings.close()) },
                        trailingIcon = { Text(TitleBarStrings.close()) },
                        onClick = { menu = false; chrome.close() },
                    )
                }
            }
        }
    }
}

/** One flat caption button with OS-native hover (subtle fill; close → red + white). */
@Composable
private fun CaptionButton(
    glyph: Glyph,
    label: String,
    content: Color,
    onClick: () -> Unit,
    externalHover: Boolean = false,
    externalPressed: Boolean = false,
    onPlaced: (PxRect) -> Unit,
) {
    // One source feeds both hoverable and clickable, so hovered and pressed come from the same
    // pointer stream.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // Hover/press can also be reported from outside (used by the maximize button).
    val hot = hovered || externalHover
    // Pressed merges the local press with the one passed in, the same way hot merges hover.
    val down = pressed || externalPressed
    // In high contrast, hot/pressed buttons get a solid onSurface fill with surface-colored glyphs.
    val a11y = LocalA11y.current
    val hcBg = MaterialTheme.colorScheme.onSurface
    // Order matters: close is checked first, so it turns red even in high contrast; press is
    // checked before hover, so a hovered and pressed minimize button gets the 0.14 fill, not 0.08.
    val bg = when {
        glyph == Glyph.CLOSE && down -> TitleBarDefaults.CloseRed.copy(alpha = .85f)
        glyph == Glyph.CLOSE && hot -> TitleBarDefaults.CloseRed
        a11y.highContrast && (hot || down) -> hcBg
        down -> MaterialTheme.colorScheme.onSurface.copy(alpha = .14f)
        hot -> MaterialTheme.colorScheme.onSurface.copy(alpha = .08f)
        else -> Color.Transparent
    }
    // Glyph color follows the same cases as the fill: white on red for close, surface color on the
    // solid high contrast fill, otherwise the bar's content color.
    val fg = if (glyph == Glyph.CLOSE && (hot || down)) {
        Color.White
    } else if (a11y.highContrast && (hot || down)) {
        MaterialTheme.colorScheme.surface
    } else {
        content
    }
    // Fill color changes animate over a 90 ms tween, passed through motionSpec.
    val animatedBackground by animateColorAsState(bg, motionSpec(tween(90)))
    // indication is null because the animated fill already shows hover and press; the semantics
    // label gives screen readers a name, since the glyph is drawn and has no text.
    Box(
        modifier = Modifier
            .width(TitleBarDefaults.ButtonWidth)
            .fillMaxHeight()
            .onGloballyPositioned { onPlaced(it.boundsInWindow().toPx()) }
            .focusRing(RectangleShape)
            .background(animatedBackground)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        GlyphIcon(glyph, fg)
    }
}

/** Tiny vector caption glyphs — no font/glyph dependence, so nothing renders as tofu. */
@Composable
private fun GlyphIcon(glyph: Glyph, color: Color) {
    // Glyphs use a square 10 dp canvas, so s is both width and height, in pixels.
    Canvas(Modifier.size(10.dp)) {
        val s = size.width
        val stroke = 1.dp.toPx()
        // Half the stroke width: a stroked rect is centered on its outline, so insetting by i
        // keeps the full line inside the canvas, e.g. s = 20 px and stroke = 2 px give a rect at
        // (1,1) sized 18x18 whose outer edges land on 0 and 20.
        val i = stroke / 2
        val cfg = Stroke(width = stroke)
        when (glyph) {
            // A single horizontal line across the middle.
            Glyph.MINIMIZE -> drawLine(color, Offset(0f, s / 2), Offset(s, s / 2), stroke)
            Glyph.MAXIMIZE -> drawRect(color, Offset(i, i), Size(s - stroke, s - stroke), style = cfg)
            // Front frame drawn as a full rect, back frame as just its visible top and right
            // edges.
            Glyph.RESTORE -> {
                // Two overlapping window frames.
                val off = s * .2f
                // With s = 20 px and stroke = 2 px, off = 4, so the front frame starts at (1,5)
                // with size 14x14 and spans x 1..15, y 5..19.
                drawRect(color, Offset(i, off + i), Size(s - off - stroke, s - off - stroke), style = cfg)
                // Back frame top edge at y = 1 from x = 4 to 19, shifted right by off.
                drawLine(color, Offset(off, i), Offset(s - i, i), stroke)
                // Back frame right edge at x = 19, running down to y = 16, where it meets the
                // front frame's top region.
                drawLine(color, Offset(s - i, i), Offset(s - i, s - off), stroke)
            }
            // Two diagonals from corner to corner form the X.
            Glyph.CLOSE -> {
                drawLine(color, Offset(0f, 0f), Offset(s, s), stroke)
                drawLine(color, Offset(s, 0f), Offset(0f, s), stroke)
            }
        }
    }
}

/** Pointer gestures on the caption of an undecorated window; [onMenu] opens the window menu. */
private fun Modifier.undecoratedCaption(chrome: WindowChrome, onMenu: () -> Unit): Modifier =
    this.pointerInput(chrome) {
        // Created inside the pointerInput block, so it persists across gestures and is reset only
        // when the block restarts because chrome changes.
        val lastClick = mutableLongStateOf(0L)
        // awaitEachGesture runs undecoratedCaptionGesture once per gesture, in a loop, for as long
        // as the modifier is attached.
        awaitEachGesture { undecoratedCaptionGesture(onMenu, lastClick, chrome) }
    }

/**
 * Resize hit-targets around the content edge (undecorated window). Fills the parent Box so the
 * edge [Handle]s anchor to the window border, not to a wrap-content rect.
 */
@Composable
fun BoxScope.ResizeHandles(chrome: WindowChrome, border: Dp = 6.dp) {
    // Covers the whole parent box so the handles sit on its edges.
    Box(Modifier.matchParentSize()) {
        // Edge strips are border thick and span the full side, e.g. 6 dp tall across the whole
        // width for TOP.
        Handle(chrome, ResizeEdge.TOP, Modifier.align(Alignment.TopCenter).fillMaxWidth().height(border))
        Handle(chrome, ResizeEdge.BOTTOM, Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(border))
        Handle(chrome, ResizeEdge.LEFT, Modifier.align(Alignment.CenterStart).fillMaxHeight().width(border))
        Handle(chrome, ResizeEdge.RIGHT, Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(border))
        // Corners are 2 × border squares declared after the edges, so where they overlap an edge
        // strip they sit on top and get the pointer first.
        Handle(chrome, ResizeEdge.TOP_LEFT, Modifier.align(Alignment.TopStart).size(border * 2))
        Handle(chrome, ResizeEdge.TOP_RIGHT, Modifier.align(Alignment.TopEnd).size(border * 2))
        Handle(chrome, ResizeEdge.BOTTOM_LEFT, Modifier.align(Alignment.BottomStart).size(border * 2))
        Handle(chrome, ResizeEdge.BOTTOM_RIGHT, Modifier.align(Alignment.BottomEnd).size(border * 2))
    }
}

/**
 * One invisible resize target: its cursor and gesture both come from the given edge.
 */
@Composable
private fun Handle(chrome: WindowChrome, edge: ResizeEdge, modifier: Modifier) {
    // AWT resize cursor for this edge, shown on hover.
    val native = java.awt.Cursor.getPredefinedCursor(cursorOf(edge))
    Box(
        modifier = modifier
            .pointerHoverIcon(PointerIcon(native))
            .pointerInput(edge) {
                // Each gesture on this handle runs resizeGesture with this edge and the shared
                // chrome.
                awaitEachGesture { resizeGesture(chrome, edge) }
            },
    )
}

/**
 * Maps each of the eight edges to the AWT predefined cursor constant with the matching compass
 * direction.
 */
private fun cursorOf(edge: ResizeEdge): Int = when (edge) {
    ResizeEdge.TOP -> java.awt.Cursor.N_RESIZE_CURSOR
    ResizeEdge.BOTTOM -> java.awt.Cursor.S_RESIZE_CURSOR
    ResizeEdge.LEFT -> java.awt.Cursor.W_RESIZE_CURSOR
    ResizeEdge.RIGHT -> java.awt.Cursor.E_RESIZE_CURSOR
    ResizeEdge.TOP_LEFT -> java.awt.Cursor.NW_RESIZE_CURSOR
    ResizeEdge.TOP_RIGHT -> java.awt.Cursor.NE_RESIZE_CURSOR
    ResizeEdge.BOTTOM_LEFT -> java.awt.Cursor.SW_RESIZE_CURSOR
    ResizeEdge.BOTTOM_RIGHT -> java.awt.Cursor.SE_RESIZE_CURSOR
}

/**
 * Lays out the window content below the title bar (when one is drawn, with its height scaled by
 * `uiScale`), draws the bar on top, and adds resize handles for undecorated windows.
 */
@Composable
fun WindowFrame(
    chrome: WindowChrome?,
    breadcrumb: String? = null,
    uiScale: Float,
    sectionTitle: String? = null,
    content: @Composable () -> Unit,
) {
    // The bar's title, under either name its callers pass it.
    val section = breadcrumb ?: sectionTitle
    // A bar is drawn only when chrome exists, its mode draws one and the window is not fullscreen.
    val drawBar = chrome != null && chrome.mode.drawsBar && !chrome.fullscreen
    // drawBar true implies chrome is non-null; with no bar the top padding is 0 dp, so the content
    // fills the window.
    val bar = if (drawBar) TitleBarDefaults.height(chrome!!.mode, uiScale) else 0.dp
    // Children stack in order: content first, then the bar over its top, then the resize handles
    // above both.
    Box(modifier = Modifier.fillMaxSize()) {
        // Content lives entirely below the bar.
        Box(modifier = Modifier.fillMaxSize().padding(top = bar)) { content() }
        if (drawBar) {
            TitleBar(chrome!!, section, uiScale, Modifier.align(Alignment.TopStart))
        }
        // Undecorated, non-maximized, non-fullscreen windows get resize handles along the edges.
        if (chrome != null && chrome.mode == TitleBarMode.UNDECORATED &&
            !chrome.maximized && !chrome.fullscreen
        ) {
            // Handles are added last, so at the window border they take the pointer ahead of the
            // bar and the content.
            ResizeHandles(chrome)
        }
    }
}

/**
 * Keeps Compose's window coordinates unchanged and only moves left, top, right and bottom into a
 * PxRect for BarParts.
 */
private fun Rect.toPx() =
    PxRect(left, top, right, bottom)
