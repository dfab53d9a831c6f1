package com.allavel.launcher.features.controller

/**
 * A navigation action with a press counter, so a poller can tell a new
 * press from one it has already seen, and the time it happened.
 */
data class PadInputEvent(
	val action: NavAction,
	val count: Long,
	val atMillis: Long,
)
