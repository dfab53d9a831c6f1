package com.allavel.launcher.game.launch

import kotlin.text.Regex

/**
 * How the launcher knows the game reached its main menu: a game log line matching
 * any of [MARKERS].
 */
object MainMenuSignal {

    val MARKERS = listOf(
        Regex("""Sound engine started"""),
        Regex("""Created: \d+x\d+x\d+ minecraft:textures/atlas/blocks\.png-atlas"""),
        Regex("""Allavel Client: title screen reached"""),
    )

    /**
     * Only game output counts, so a launcher line quoting a marker never signals the main menu.
     */
    fun matches(line: LogLine): Boolean =
        line.source == LogSource.GAME && MARKERS.any { it.containsMatchIn(line.message) }
}
