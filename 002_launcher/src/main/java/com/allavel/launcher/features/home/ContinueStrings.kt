/*
 * English and Spanish texts for resuming play; the first two take one %s argument for the world or
 * server name.
 */
package com.allavel.launcher.features.home

import com.allavel.launcher.i18n.Tr

object ContinueStrings {
    val continueWorld = Tr("Continue in %s", "Continuar en %s")
    val continueServer = Tr("Continue on %s", "Continuar en %s")
    val continueHint = Tr(
        "Play goes straight back to where you were.",
        "Jugar te lleva directamente a donde estabas.",
    )
}
