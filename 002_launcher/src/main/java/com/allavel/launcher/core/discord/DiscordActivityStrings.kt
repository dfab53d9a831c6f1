package com.allavel.launcher.core.discord

import com.allavel.launcher.i18n.Tr

/** The Discord activity labels, authored per target language. Only the
 *  surrounding labels are translated — an instance's own name is user-chosen
 *  content and is shown verbatim. */
object DiscordActivityStrings {

    /** Primary line; the placeholder is the Minecraft version. */
    val playing: Tr = Tr(
        en = "Playing Minecraft %s",
        es = "Jugando a Minecraft %s",
    )

    /** Secondary line; the placeholder is the server. */
    val onServer: Tr = Tr(
        en = "On %s",
        es = "En %s",
    )

    /** Idle presence while in the launcher (no game running). */
    val inLauncher: Tr = Tr(
        en = "In the launcher",
        es = "En el launcher",
    )

    /**
     * Secondary idle line shown under [inLauncher]. It has no placeholder, so it resolves with the
     * language alone.
     */
    val browsing: Tr = Tr(
        en = "Choosing what to play",
        es = "Eligiendo a qué jugar",
    )
}
