/*
 * Holds the English and Spanish wording for the world stats views as Tr pairs, English first and
 * Spanish second. Entries that contain %s or %d are format strings, so callers must pass matching
 * arguments, and both languages keep the placeholders in the same order.
 */
package com.allavel.launcher.features.worlds.stats

import com.allavel.launcher.i18n.Tr

/**
 * English and Spanish strings for the stats views and their entry points.
 */
object WorldStatsStrings {
    val open = Tr("Stats", "Estadísticas")
    val openAll = Tr("Stats of all worlds", "Estadísticas de todos los mundos")
    val title = Tr("Stats and advancements", "Estadísticas y logros")
    val allWorlds = Tr("Stats and advancements of all worlds", "Estadísticas y logros de todos los mundos")
    val reload = Tr("Reload", "Recargar")
    /**
     * The %s takes the text of the read error.
     */
    val loadError = Tr("Could not read the stats: %s", "No se pudieron leer las estadísticas: %s")
    val emptyTitle = Tr("No stats yet", "Aún no hay estadísticas")
    val emptyBody = Tr("Stats are saved when you play and leave a world.", "Las estadísticas se guardan al jugar y salir de un mundo.")
    val playTime = Tr("Play time", "Tiempo de juego")
    val blocksMined = Tr("Blocks mined", "Bloques minados")
    val mobsKilled = Tr("Mobs killed", "Criaturas eliminadas")
    val deaths = Tr("Deaths", "Muertes")
    val itemsCrafted = Tr("Items crafted", "Objetos fabricados")
    val distance = Tr("Distance travelled", "Distancia recorrida")
    val jumps = Tr("Jumps", "Saltos")
    val distanceBy = Tr("Distance by way of travel", "Distancia por medio de transporte")
    val topMined = Tr("Most mined", "Más minados")
    val topKilled = Tr("Most killed", "Más eliminados")
    val topCrafted = Tr("Most crafted", "Más fabricados")
    val topUsed = Tr("Most used", "Más usados")
    val topKilledBy = Tr("Killed by", "Muerto por")
    val perWorld = Tr("Play time per world", "Tiempo de juego por mundo")
    val unreadable = Tr("unreadable", "ilegible")
    /**
     * The first %s is the world's name and the second is the error text, in that order in both
     * languages.
     */
    val worldError = Tr("Stats of \"%s\" could not be read: %s", "No se pudieron leer las estadísticas de \"%s\": %s")
    val advancements = Tr("Advancements", "Progresos")
    /**
     * The first %d is the count achieved and the second is the total, so 12 and 122 give "12 of
     * 122 advancements".
     */
    val advancementProgress = Tr("%d of %d advancements", "%d de %d progresos")
    /**
     * The %d is a count of completed advancements outside the total.
     */
    val otherAdvancements = Tr("Plus %d from mods or data packs", "Más %d de mods o paquetes de datos")
    /**
     * The %d is the count of completed advancements.
     */
    val advancementsDoneNoTotal = Tr("%d advancements done", "%d progresos completados")
    val totalUnknown = Tr(
        "The total is known once this instance's Minecraft version is installed (launch it once).",
        "El total se conoce cuando la versión de Minecraft de esta instancia está instalada (iníciala una vez).",
    )
    val recent = Tr("Recently completed", "Completados recientemente")
}
