package com.allavel.launcher.features.safety

import com.allavel.launcher.i18n.Tr

/** User-facing substitutes while streamer mode hides data. */
object StreamerStrings {
    /**
     * Used by addressText and message; each substitute says the data is hidden rather than absent.
     */
    val hiddenAddress = Tr("Hidden (streamer mode)", "Oculta (modo streamer)")
    val hiddenMessage = Tr("Message hidden (streamer mode)", "Mensaje oculto (modo streamer)")
}
