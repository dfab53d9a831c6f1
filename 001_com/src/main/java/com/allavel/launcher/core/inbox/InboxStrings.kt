package com.allavel.launcher.core.inbox

import com.allavel.launcher.i18n.Tr

/** Texts the inbox itself writes. */
object InboxStrings {
    /** Prefix of a failed background task's message. */
    val failed = Tr(
        en = "Failed",
        es = "Falló",
    )
}
