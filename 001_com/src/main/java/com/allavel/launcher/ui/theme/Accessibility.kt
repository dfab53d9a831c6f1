package com.allavel.launcher.ui.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Preferencias de accesibilidad disponibles desde cualquier capa. */
val LocalA11y = staticCompositionLocalOf { A11y() }

/** true si el usuario pidió reducir movimiento. */
val reducedMotion: Boolean
    /**
     * LocalA11y is static, so a new provided value recomposes the whole subtree under the
     * provider.
     */
    @Composable @ReadOnlyComposable get() = LocalA11y.current.reducedMotion

/** Envuelve un [AnimationSpec]: snap instantáneo con reduceMotion. */
@Composable
@ReadOnlyComposable
fun <T> motionSpec(spec: AnimationSpec<T>): AnimationSpec<T> =
    if (reducedMotion) snap() else spec

/** EnterTransition que se anula con reduceMotion (entrar sin transición). */
@Composable
@ReadOnlyComposable
fun motionEnter(enter: EnterTransition): EnterTransition =
    if (reducedMotion) EnterTransition.None else enter

/** ExitTransition que se anula con reduceMotion (salir sin transición). */
@Composable
@ReadOnlyComposable
fun motionExit(exit: ExitTransition): ExitTransition =
    if (reducedMotion) ExitTransition.None else exit

/** animateItem (lista LazyColumn) sin movimiento bajo reduceMotion. No envuelve
 *  composables: devuelve un Modifier para usar dentro de un item { } de LazyColumn. */
@Composable
fun LazyItemScope.motionItem(): Modifier =
    if (reducedMotion) Modifier else Modifier.animateItem()

/** animateItem (grilla LazyVerticalGrid) sin movimiento bajo reduceMotion. */
@Composable
fun LazyGridItemScope.motionItem(): Modifier =
    if (reducedMotion) Modifier else Modifier.animateItem()

/**
 * Anillo de foco para navegación D-pad/teclado.
 * Solo dibuja mientras el nodo tiene foco.
 */
fun Modifier.focusRing(
    shape: Shape = RoundedCornerShape(12.dp),
    width: Dp = 2.dp,
): Modifier = composed {
    // composed gives each modified element its own remembered focus flag. Because the flag is read
    // only in the draw lambda, a focus change redraws without recomposing.
    var focused by remember { mutableStateOf(false) }
    // The color is read during composition, so a theme change recomposes and picks up the new
    // primary color.
    val color = MaterialTheme.colorScheme.primary
    onFocusChanged { focused = it.isFocused }
        .drawWithContent {
            // The content is drawn first so the ring paints on top of it.
            drawContent()
            if (focused) {
                val w = width.toPx()
                // Se dibuja DENTRO del tamaño del elemento (no fuera de él):
                // un trazo centrado en el borde reducido se ve completo.
                val s = Size(size.width - w, size.height - w)
                // Example: width 2.dp at density 2 gives w = 4px. On a 100x40 element the outline
                // is 96x36, shifted 2px. The 4px stroke then spans 0..100 and 0..40, so it stays
                // within bounds.
                translate(left = w / 2f, top = w / 2f) {
                    drawOutline(
                        outline = shape.createOutline(s, layoutDirection, this),
                        color = color,
                        style = Stroke(width = w),
                    )
                }
            }
        }
}
