package com.allavel.launcher.features.worlds.map

import com.allavel.launcher.i18n.Tr

/** Strings for the world map screen. */
object WorldMapStrings {
    /**
     * Each Tr holds the English text first and the Spanish second. Both must keep the same
     * placeholders in the same order, since one argument list fills either.
     */
    val open = Tr("Map", "Mapa")
    val title = Tr("World map", "Mapa del mundo")
    val refresh = Tr("Reload and draw changed regions",
        "Recargar y dibujar las regiones cambiadas")
    val loadError = Tr("Could not read the world: %s",
        "No se pudo leer el mundo: %s")

    // Shown when the world's save format can't be drawn.
    val unsupportedTitle = Tr("Map not available for this world's version",
        "Mapa no disponible para la versión de este mundo")
    val unsupportedBody = Tr(
        "The map preview reads worlds saved by Minecraft 1.18 or newer. Open the world in a newer version once to convert it.",
        "La vista previa del mapa lee mundos guardados con Minecraft 1.18 o posterior. Abre el mundo una vez en una versión más nueva para convertirlo.")

    // Shown when the world has no region files.
    val emptyTitle = Tr("Nothing to draw yet", "Aún no hay nada que dibujar")
    val emptyBody = Tr("This world has no region files yet. Play it once and the explored area appears here.",
        "Este mundo aún no tiene archivos de región. Juégalo una vez y la zona explorada aparecerá aquí.")

    // Dimension tabs.
    val overworld = Tr("Overworld", "Mundo normal")
    val nether = Tr("Nether", "Nether")
    val end = Tr("The End", "El End")

    // Progress.
    val rendering = Tr("Drawing the map of %s", "Dibujando el mapa de %s")
    /**
     * Regions done first, then the total, e.g. "Regions 3/12".
     */
    val regionsDone = Tr("Regions %d/%d", "Regiones %d/%d")

    /**
     * The single %d takes a whole number.
     */
    val renderAll = Tr("Draw all regions (%d)",
        "Dibujar todas las regiones (%d)")
    /**
     * Shown count, total count, then elapsed seconds with one decimal. For example, 3, 12 and 2.46
     * give "3 of 12 regions shown · 2.5 s".
     */
    val summary = Tr("%d of %d regions shown · %.1f s",
        "%d de %d regiones mostradas · %.1f s")

    /** Counts of chunks and regions that could not be read. */
    val skipped = Tr("%d chunks and %d regions could not be read",
        "No se pudieron leer %d chunks y %d regiones")

    // Shown when the beta toggle for the map is off.
    val betaOff = Tr(
        "Turn on the World map preview in Settings › Beta features.",
        "Activa la vista previa del mapa en Ajustes › Funciones beta.")

    /** Label of the spawn marker. */
    val spawn = Tr("Spawn", "Aparición")

    /** Label of the player marker. */
    val player = Tr("Player", "Jugador")

    /** Zoom controls. */
    val zoomIn = Tr("Zoom in", "Acercar")
    val zoomOut = Tr("Zoom out", "Alejar")

    /** Shortcuts that recentre the view on the player or the spawn. */
    val centerPlayer = Tr("Go to the player", "Ir al jugador")
    val centerSpawn = Tr("Go to spawn", "Ir a la aparición")
}
