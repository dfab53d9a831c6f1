package com.allavel.launcher.features.controller

/**
 * The comments name the pad button PadLabels shows for each action.
 */
enum class NavAction {
	UP, DOWN, LEFT, RIGHT,
	SELECT,    // A
	BACK,      // B
	MENU,      // Start
}
