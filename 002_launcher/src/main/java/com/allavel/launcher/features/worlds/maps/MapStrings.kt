/*
 * Holds paired English and Spanish texts, each wrapped in Tr, for the adventure-maps screens:
 * browsing and searching, choosing an instance and a file, version-compatibility notes, install
 * progress and results, and error cases. Some entries carry %s slots, and both languages of an
 * entry keep the same number and order of slots, so one argument list fills either text.
 */
package com.allavel.launcher.features.worlds.maps

import com.allavel.launcher.i18n.Tr

/**
 * Bilingual strings for the adventure-maps feature.
 */
object MapStrings {
    val title = Tr("Adventure maps", "Mapas de aventura")
    val subtitle = Tr(
        "Adventure, parkour and puzzle maps from CurseForge, installed into an instance's worlds.",
        "Mapas de aventura, parkour y puzles de CurseForge, instalados en los mundos de una instancia.",
    )
    val button = Tr("Get maps", "Conseguir mapas")
    val search = Tr("Search maps", "Buscar mapas")
    val all = Tr("All", "Todos")

    /**
     * One %s slot.
     */
    val onlyFor = Tr("Only for %s", "Solo para %s")

    val install = Tr("Install map", "Instalar mapa")
    val installTo = Tr("Install into", "Instalar en")
    val file = Tr("Map file", "Archivo del mapa")

    val madeFor = Tr("Made for %s", "Hecho para %s")
    val exact = Tr(
        "Made for this instance's version.",
        "Hecho para la versión de esta instancia.",
    )

    /**
     * Two %s slots, in the same order in both languages.
     */
    val close = Tr(
        "Made for %s; %s is close and usually works.",
        "Hecho para %s; %s es cercana y suele funcionar.",
    )

    /**
     * Four %s slots, in the same order in both languages, so callers must pass four arguments even
     * where two of them repeat a value.
     */
    val mismatch = Tr(
        "Made for %s, but %s is %s: blocks and commands may not work. Create an instance for %s instead?",
        "Hecho para %s, pero %s es %s: los bloques y comandos pueden no funcionar. ¿Crear una instancia para %s?",
    )
    val createFor = Tr("Create a %s instance and install", "Crear una instancia %s e instalar")

    val installing = Tr("Installing map %s", "Instalando el mapa %s")
    val installed = Tr("Map \"%s\" installed in %s", "Mapa \"%s\" instalado en %s")
    val openInstance = Tr("Open", "Abrir")
    /**
     * The text says a download counts as a world only if it contains level.dat.
     */
    val notAWorld = Tr(
        "%s is not a Minecraft world (no level.dat in the download).",
        "%s no es un mundo de Minecraft (no hay level.dat en la descarga).",
    )
    val websiteOnly = Tr(
        "The author only allows downloads on CurseForge's website.",
        "El autor solo permite descargas en la web de CurseForge.",
    )
    val openWebsite = Tr("Open on CurseForge", "Abrir en CurseForge")
    val noFiles = Tr("This map has no downloadable file.", "Este mapa no tiene ningún archivo descargable.")
    val noResults = Tr("No maps found", "No se encontraron mapas")
    val loadMore = Tr("Load more", "Cargar más")
    val noInstances = Tr("Create an instance first.", "Crea una instancia primero.")
    val running = Tr(
        "Close the game before installing a map into it.",
        "Cierra el juego antes de instalar un mapa en él.",
    )
}
