/*
 * Groups the English and Spanish text pairs for a pack change summary, some carrying %s or %d
 * format slots.
 */
package com.allavel.launcher.features.packchanges

import com.allavel.launcher.i18n.Tr

object PackChangeStrings {
    val title = Tr("What changed", "Qué cambió")
    val updatedTo = Tr("%s updated to %s", "%s se actualizó a %s")
    /**
     * Both texts keep the added, removed, updated order, so the three numbers must be passed in
     * that order.
     */
    val counts = Tr("%d added, %d removed, %d updated", "%d añadidos, %d quitados, %d actualizados")
    val added = Tr("Added", "Añadidos")
    val removed = Tr("Removed", "Quitados")
    val updated = Tr("Updated", "Actualizados")
    val changelog = Tr("Changelog", "Cambios")
    val dismiss = Tr("Dismiss", "Descartar")
    val showAll = Tr("Show all %d", "Mostrar los %d")
    val nothing = Tr(
        "No mods, resource packs or shaders changed.",
        "No cambió ningún mod, paquete de recursos ni shader.",
    )
}
