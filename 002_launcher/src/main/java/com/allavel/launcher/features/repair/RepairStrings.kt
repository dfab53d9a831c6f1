/*
 * Holds the paired English and Spanish texts of the damaged-files check and of restoring instances
 * that dropped out of an unreadable instance list. Callers read the public Tr values directly and
 * fill their %s and %d placeholders. problem() turns each InstanceProblem into a UiText by its
 * kind and adds the problem's label wherever the chosen private template has a %s slot. The
 * template for a missing game folder has no slot, so that branch passes no label.
 */
package com.allavel.launcher.features.repair

import com.allavel.launcher.features.worlds.WorldsStrings
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

/** English and Spanish texts of the damaged-files check. The problem sentences
 *  are built from a typed [InstanceProblem]. */
object RepairStrings {

    val menuItem = Tr("Check for damaged files…", "Buscar archivos dañados…")
    /**
     * The single %s is filled by the caller; the Spanish text keeps the same slot, so both
     * languages take the same argument.
     */
    val title = Tr("Damaged files in %s", "Archivos dañados en %s")
    val checking = Tr("Checking the instance's files…", "Comprobando los archivos de la instancia…")
    val noProblems = Tr("No damaged files found.", "No se encontraron archivos dañados.")
    val body = Tr(
        "These files look damaged, for example by a crash or a power cut. " +
            "Repair moves them to the launcher trash; mods and the game write new ones, " +
            "and a removed mod can be installed again.",
        "Estos archivos parecen dañados, por ejemplo por un fallo o un corte de luz. " +
            "Reparar los mueve a la papelera del launcher; los mods y el juego crean otros " +
            "nuevos, y un mod quitado se puede volver a instalar.",
    )
    val repair = Tr("Repair", "Reparar")
    /**
     * Takes two integers and then a string, in that order; the Spanish text keeps that order, so
     * one argument list fits both languages.
     */
    val repaired = Tr("Repaired %d of %d problems in %s.", "Se repararon %d de %d problemas en %s.")
    /**
     * The %d is a count supplied by the caller.
     */
    val banner = Tr(
        "%d damaged files found in this instance.",
        "Se encontraron %d archivos dañados en esta instancia.",
    )
    val review = Tr("Review…", "Revisar…")
    /**
     * Points to the same Tr value as the worlds feature, so changing that text changes it here as
     * well.
     */
    val closeGameFirst = WorldsStrings.closeGameFirst

    // The instance list could not be read, so some instances are missing from it.
    val listBanner = Tr(
        "%d instances are missing from your library: the instance list could not be " +
            "read. Their folders are still there and can be listed again from the last good copy.",
        "Faltan %d instancias en tu biblioteca: no se pudo leer la lista de instancias. " +
            "Sus carpetas siguen ahí y se pueden volver a mostrar desde la última copia buena.",
    )
    val listRestore = Tr("Restore them", "Restaurarlas")
    val listDismiss = Tr("Not now", "Ahora no")
    /**
     * The %d is the count passed in by the caller.
     */
    val listRestored = Tr("Restored %d instances.", "Se restauraron %d instancias.")

    /**
     * As an expression body, this when has no else branch and compiles only while it covers every
     * ProblemKind, so adding a kind forces a new branch here.
     */
    fun problem(p: InstanceProblem): UiText = when (p.kind) {
        ProblemKind.MISSING_GAME_DIR ->
            UiText.of(missingDir)
        ProblemKind.CORRUPT_MOD ->
            UiText.of(corruptMod, p.label)
        ProblemKind.EMPTY_OPTIONS ->
            UiText.of(emptyOptions, p.label)
        ProblemKind.BROKEN_CONFIG ->
            UiText.of(brokenConfig, p.label)
        ProblemKind.BROKEN_VERSION ->
            UiText.of(brokenVersion, p.label)
        ProblemKind.BROKEN_PACK_MANIFEST ->
            UiText.of(brokenManifest, p.label)
    }

    /**
     * Has no %s, which is why its branch calls UiText.of without p.label.
     */
    private val missingDir = Tr(
        "The game folder is missing (an empty one is made; the game installs again)",
        "Falta la carpeta del juego (se crea una vacía; el juego se instala de nuevo)",
    )
    private val corruptMod = Tr("Damaged mod: %s", "Mod dañado: %s")
    private val emptyOptions = Tr("Empty game settings: %s", "Ajustes del juego vacíos: %s")
    private val brokenConfig = Tr("Damaged config: %s", "Configuración dañada: %s")
    private val brokenVersion = Tr(
        "Unreadable game version %s (installed again at the next launch)",
        "Versión del juego ilegible %s (se instala de nuevo al iniciar)",
    )
    private val brokenManifest = Tr("Unreadable modpack manifest: %s", "Manifiesto del modpack ilegible: %s")
}
