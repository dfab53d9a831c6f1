package com.allavel.launcher.features.safety

import com.allavel.launcher.i18n.Tr

/** Texts for the message filters: a label left in place of a hidden message, a way to show
 *  it, and the settings switches with their hints. */
object MessageFilterStrings {
    /**
     * Each Tr takes the English text first and the Spanish second. outside() resolves this label
     * in place of a hidden message.
     */
    val hidden = Tr(
        "Hidden by your message filter",
        "Oculto por tu filtro de mensajes",
    )
    val show = Tr("Show", "Mostrar")

    val filtersTitle = Tr("Message filters", "Filtros de mensajes")
    val filterLinks = Tr("Hide messages with links", "Ocultar mensajes con enlaces")
    val filterLinksHint = Tr(
        "Messages from friends that contain a web address are hidden until you choose to show them.",
        "Los mensajes de amigos con una dirección web se ocultan hasta que decidas mostrarlos.",
    )
    val filterProfanity = Tr("Hide messages with bad language", "Ocultar mensajes con palabrotas")
    /**
     * This hint names English and Spanish, so it has to stay in step with the languages of the
     * STEMS and WORDS lists in MessageFilter.
     */
    val filterProfanityHint = Tr(
        "A built-in list of common swear words in English and Spanish; it also applies in the in-game overlay and notifications.",
        "Una lista integrada de palabrotas comunes en inglés y español; también se aplica en el panel del juego y en los avisos.",
    )
}
