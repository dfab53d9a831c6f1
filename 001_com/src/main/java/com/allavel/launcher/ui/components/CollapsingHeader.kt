package com.allavel.launcher.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** Altezza sotto la quale l'header collassa anche con il pannello espanso. */
internal val COMPACT_HEIGHT_DP = 720.dp

/**
 * Converted with the screen density, so at density 2 one step is 128 px.
 */
private const val WHEEL_DP_PER_LINE = 64f

/** Collassa se il pannello non è espanso o se è più basso di [COMPACT_HEIGHT_DP]. */
internal fun headerCollapses(expanded: Boolean, heightDp: Dp): Boolean =
  !expanded || heightDp < COMPACT_HEIGHT_DP

/** Scroll con la ruota sull'header; consuma l'evento solo se l'header si è mosso. */
internal fun Modifier.collapsingHeaderWheel(state: CollapsingHeaderState): Modifier = composed {
  val density = LocalDensity.current
  onPointerEvent(PointerEventType.Scroll) { event ->
    if (state.height <= 0f) return@onPointerEvent
    val change = event.changes.firstOrNull() ?: return@onPointerEvent
    // Evento già gestito da un altro elemento: lo si lascia stare.
    if (change.isConsumed) return@onPointerEvent
    val newOffset =
      HeaderScroll.wheel(
        offset = state.offset,
        deltaY = change.scrollDelta.y,
        height = state.height,
        wheelStepPx = WHEEL_DP_PER_LINE * density.density,
      )
    // Consuming only on movement lets the event reach outer scrollables once the header hits
    // either end.
    if (newOffset != state.offset) {
      state.offset = newOffset
      change.consume()
    }
  }
}

/** Stato dell'header ricordato in composizione; `collapsing` viene aggiornato a ogni chiamata. */
@Composable
internal fun rememberCollapsingHeaderState(collapsing: Boolean = true): CollapsingHeaderState {
  val state = remember { CollapsingHeaderState() }
  // Set on every recomposition, so a changed argument takes effect without a new state.
  state.collapsing = collapsing
  return state
}

/**
 * Misura il contenuto ad altezza libera e lo sposta in su di `state.offset`, riducendo l'altezza
 * occupata di conseguenza.
 */
@Composable
internal fun CollapsingHeader(
  state: CollapsingHeaderState,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  Box(
    modifier.clipToBounds().layout { measurable, constraints ->
      val placeable =
        measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
      // This is the scroll range the wheel handler reads. It stays 0 until the first layout, so
      // wheel events before then are ignored.
      state.height = placeable.height.toFloat()
      // The clamp stops the shift at the content's full height, so the box never reports a
      // negative size. With 200 px of content, an offset of -80 gives 120 px; an offset of -500
      // gives 0.
      val shift = state.offset.roundToInt().coerceAtLeast(-placeable.height)
      layout(placeable.width, (placeable.height + shift).coerceAtLeast(0)) {
        placeable.placeRelative(0, shift)
      }
    }
  ) {
    content()
  }
}

/** Nessun risultato per un testo non vuoto e senza errori. */
internal fun searchNoMatches(resultsEmpty: Boolean, hasError: Boolean, text: String): Boolean =
  resultsEmpty && !hasError && text.isNotBlank()

/**
 * Header della ricerca: collassa quando non ci sono risultati (se può collassare) e si riapre
 * quando cambiano le `resetKeys` e ci sono risultati.
 */
@Composable
internal fun rememberSearchHeaderState(
  collapses: Boolean,
  noMatches: Boolean,
  vararg resetKeys: Any?,
): CollapsingHeaderState {
  val headerState = rememberCollapsingHeaderState(collapses)
  LaunchedEffect(noMatches, collapses) {
    if (collapses && noMatches) headerState.collapse() else headerState.expand()
  }
  LaunchedEffect(*resetKeys) {
    // A reset with no matches leaves the header as it is.
    if (!noMatches) headerState.expand()
  }
  return headerState
}
