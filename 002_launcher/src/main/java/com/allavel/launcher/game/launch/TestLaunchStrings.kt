package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.Tr

/** Localized strings for the launch test. */
object TestLaunchStrings {
    /**
     * English text first, then Spanish; the message when a test launch is already running.
     */
    val busy = Tr(
        "Another test launch is running. Wait for it to finish.",
        "Ya hay otra prueba de inicio en curso. Espera a que termine.",
    )
}
