/*
 * Holds the Home tab's text as constants, each defining its English and Spanish wording side by
 * side so both languages stay in step. Screens refer to these values, and a few entries contain a
 * %s slot that callers fill when formatting.
 */
package com.allavel.launcher.features.home

import com.allavel.launcher.i18n.Tr

/**
 * The Home tab's strings, as `Tr("English", "Spanish")` pairs.
 */
internal object HomeStrings {
    val title = Tr("Home", "Inicio")
    /**
     * The %s is a format slot for one value, and the Spanish text keeps the same single slot so
     * either language formats the same way.
     */
    val welcomeBack = Tr("Welcome back, %s", "Hola de nuevo, %s")
    val welcome = Tr("Welcome to Allavel", "Bienvenido a Allavel")
    val tagline = Tr(
        "Pick up where you left off or start something new.",
        "Continúa donde lo dejaste o empieza algo nuevo.",
    )

    val jumpBackIn = Tr("Jump back in", "Continuar jugando")
    val recent = Tr("Recent instances", "Instancias recientes")
    val seeAll = Tr("See all", "Ver todas")

    val news = Tr("Minecraft news", "Noticias de Minecraft")
    /**
     * As with welcomeBack, both languages carry exactly one %s slot to fill.
     */
    val newsError = Tr(
        "Could not load Minecraft news: %s",
        "No se pudieron cargar las noticias de Minecraft: %s",
    )
    val release = Tr("Release", "Versión")
    val snapshot = Tr("Snapshot", "Snapshot")
    val showMore = Tr("Show more", "Mostrar más")

    val createFirst = Tr("Create your first instance", "Crea tu primera instancia")
    /**
     * Each language's text is joined with + into one string, and the trailing space after the
     * first sentence keeps the two sentences apart.
     */
    val createFirstBody = Tr(
        "Choose any Minecraft version with Vanilla, Fabric, Quilt, NeoForge or Forge. " +
            "The launcher installs Java and the game for you.",
        "Elige cualquier versión de Minecraft con Vanilla, Fabric, Quilt, NeoForge o Forge. " +
            "El launcher instala Java y el juego por ti.",
    )
}
