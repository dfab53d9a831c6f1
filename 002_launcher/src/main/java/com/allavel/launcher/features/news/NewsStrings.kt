/*
 * Holds the fixed labels and messages of the news feature, with the two translations of each kept
 * together in one value.
 */
package com.allavel.launcher.features.news

import com.allavel.launcher.i18n.Tr

/**
 * News strings in English and Spanish, as [Tr] pairs.
 */
object NewsStrings {
    val title = Tr("Allavel news", "Noticias de Allavel")
    val readMore = Tr("Read more", "Leer más")
    val unread = Tr("New", "Nuevo")
    /**
     * Both translations carry one %s slot, so formatting either needs exactly one argument.
     */
    val error = Tr("Could not load Allavel news: %s", "No se pudieron cargar las noticias de Allavel: %s")
    val missing = Tr("This post is no longer available.", "Esta publicación ya no está disponible.")
    val openOnSite = Tr("Open on portal.example", "Abrir en portal.example")
}
