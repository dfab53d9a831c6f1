package com.allavel.launcher.features.controller

/**
 * Human labels for pad state — anything that needs to say "A" instead
 * of 0x1000.
 */
object PadLabels {

	/**
	 * A list rather than a map keeps output order fixed: buttons 0x1010 gives [A, Start].
	 */
	private val buttonNames = listOf(
		PadState.A to "A",
		PadState.B to "B",
		PadState.X to "X",
		PadState.Y to "Y",
		PadState.START to "Start",
		PadState.BACK to "Back",
		PadState.DPAD_UP to "↑",
		PadState.DPAD_DOWN to "↓",
		PadState.DPAD_LEFT to "←",
		PadState.DPAD_RIGHT to "→",
	)

	/** Held buttons in a fixed canonical order. */
	fun buttons(state: PadState): List<String> =
		buttonNames.filter { state.buttons and it.first != 0 }.map { it.second }

	fun action(action: NavAction): String = when (action) {
		NavAction.UP -> "↑"
		NavAction.DOWN -> "↓"
		NavAction.LEFT -> "←"
		NavAction.RIGHT -> "→"
		NavAction.SELECT -> "A"
		NavAction.BACK -> "B"
		NavAction.MENU -> "Start"
	}
}
