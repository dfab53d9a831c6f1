package com.allavel.launcher.features.bulk

import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

/** The sheet's copy.  Summary lines are in [summary]. */
internal object BulkStrings {
    val button = Tr("Bulk actions", "Acciones en bloque")
    val title = Tr("Change several instances", "Cambiar varias instancias")
    val instances = Tr("Instances", "Instancias")
    val selectAll = Tr("Select all", "Seleccionar todas")
    val action = Tr("Change", "Cambio")
    val updateMods = Tr("Update mods and packs", "Actualizar mods y paquetes")
    val memory = Tr("Set memory", "Fijar la memoria")
    val java = Tr("Set Java", "Fijar Java")
    val addPack = Tr("Add a resource or shader pack", "Añadir un paquete de recursos o de shaders")
    val whichMods = Tr("Which", "Cuáles")
    val allUpdates = Tr("Every available update", "Todas las actualizaciones disponibles")

    /**
     * Arguments are text and then an integer in both languages.
     */
    val projectIn = Tr("%s (in %d)", "%s (en %d)")
    val findingMods = Tr("Looking at the installed mods…", "Revisando los mods instalados…")
    val maxMemory = Tr("Maximum memory", "Memoria máxima")
    val launcherDefault = Tr("Launcher default", "Predeterminada del launcher")
    val packKind = Tr("Pack type", "Tipo de paquete")
    val choosePack = Tr("Choose file…", "Elegir archivo…")
    val pickPack = Tr("Choose a resource or shader pack (.zip)", "Elige un paquete de recursos o de shaders (.zip)")
    val noFile = Tr("No file chosen", "Ningún archivo elegido")
    /**
     * Takes one integer.
     */
    val apply = Tr("Apply to %d instances", "Aplicar a %d instancias")

    val updatingTitle = Tr("Updating %d instances", "Actualizando %d instancias")
    val updatingOne = Tr("Checking %s", "Revisando %s")
    val done = Tr("Changed %d instances.", "Se cambiaron %d instancias.")
    /**
     * Skipped names are joined with ", ", the joinToString default.
     */
    val doneSkipped = Tr(
        "Changed %d instances; %d had nothing to change or were running (%s).",
        "Se cambiaron %d instancias; %d no tenían nada que cambiar o estaban en marcha (%s).",
    )
    /**
     * Placeholders are filled in the order count, count, names, so both languages must keep that
     * order.
     */
    val doneFailed = Tr("Changed %d instances; %d failed: %s", "Se cambiaron %d instancias; %d fallaron: %s")

    /**
     * Failures take precedence over skips, so when both are present the skipped count is left out.
     * Only failed names are listed, never their UiText reasons. For example, changed ["A","B"] and
     * failed [("C", …)] gives "Changed 2 instances; 1 failed: C".
     */
    fun summary(r: BulkResult): UiText = when {
        r.failed.isNotEmpty() ->
            UiText.of(doneFailed, r.changed.size, r.failed.size, r.failed.joinToString { it.first })
        r.skipped.isNotEmpty() ->
            UiText.of(doneSkipped, r.changed.size, r.skipped.size, r.skipped.joinToString())
        else -> UiText.of(done, r.changed.size)
    }
}
