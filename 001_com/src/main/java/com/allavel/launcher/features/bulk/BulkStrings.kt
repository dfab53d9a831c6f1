/*
 * Holds the dialog's labels as English/Spanish `Tr` pairs, several of them format patterns whose
 * `%s` and `%d` slots are filled through `UiText.of`. `summary` turns a `BulkResult` into one of
 * three messages, checking failures before skips.
 */
package com.allavel.launcher.features.bulk

import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

/**
 * Every label in the bulk-actions dialog, in English and Spanish.
 */
internal object BulkStrings {
    val button = Tr("Bulk actions", "Acciones en bloque")
    val title = Tr("Change several instances", "Cambiar varias instancias")
    val instances = Tr("Instances", "Instancias")
    val selectAll = Tr("Select all", "Seleccionar todas")
    val action = Tr("Change", "Cambio")
    val updateMods = Tr("Update mods and packs", "Actualizar mods y paquetes")
    val memory = Tr("Set memory", "Fijar la memoria")
    val java = Tr("Set Java", "Fijar Java")
    val addPack = Tr(
        "Add a resource or shader pack",
        "Añadir un paquete de recursos o de shaders",
    )

    val whichMods = Tr("Which", "Cuáles")
    val allUpdates = Tr("Every available update", "Todas las actualizaciones disponibles")
    /**
     * The string slot is the project title and the number slot is how many instances contain it.
     */
    val projectIn = Tr("%s (in %d)", "%s (en %d)")
    val findingMods = Tr("Looking at the installed mods…", "Revisando los mods instalados…")

    val maxMemory = Tr("Maximum memory", "Memoria máxima")
    val launcherDefault = Tr("Launcher default", "Predeterminada del launcher")

    val packKind = Tr("Pack type", "Tipo de paquete")
    val choosePack = Tr("Choose file…", "Elegir archivo…")
    val pickPack = Tr(
        "Choose a resource or shader pack (.zip)",
        "Elige un paquete de recursos o de shaders (.zip)",
    )
    val noFile = Tr("No file chosen", "Ningún archivo elegido")

    /**
     * The dialog fills the count with the size of the current selection.
     */
    val apply = Tr("Apply to %d instances", "Aplicar a %d instancias")
    val updatingTitle = Tr("Updating %d instances", "Actualizando %d instancias")
    val updatingOne = Tr("Checking %s", "Revisando %s")
    val done = Tr("Changed %d instances.", "Se cambiaron %d instancias.")
    /**
     * The string slot holds the skipped entries, joined with ", ".
     */
    val doneSkipped = Tr(
        "Changed %d instances; %d had nothing to change or were running (%s).",
        "Se cambiaron %d instancias; %d no tenían nada que cambiar o estaban en marcha (%s).",
    )
    /**
     * The string slot lists the first element of each failed pair, joined with ", ".
     */
    val doneFailed = Tr(
        "Changed %d instances; %d failed: %s",
        "Se cambiaron %d instancias; %d fallaron: %s",
    )

    /** Failures take precedence over skips; otherwise only the changed count is shown. */
    fun summary(r: BulkResult): UiText = when {
        // For example, with 2 changed and one failure whose first element is "A", the result reads
        // "Changed 2 instances; 1 failed: A", and any skips are left out.
        r.failed.isNotEmpty() -> UiText.of(
            doneFailed, r.changed.size, r.failed.size, r.failed.joinToString { it.first },
        )
        // Reached only when nothing failed. With 3 changed and skips "B" and "C", it reads
        // "Changed 3 instances; 2 had nothing to change or were running (B, C)."
        r.skipped.isNotEmpty() -> UiText.of(
            doneSkipped, r.changed.size, r.skipped.size, r.skipped.joinToString(),
        )
        else -> UiText.of(done, r.changed.size)
    }
}
