/*
 * Holds the paired English and Spanish texts of the restore-points screens and turns a
 * RestorePoint into display text. reason() picks a template by the point's RestoreReason. It uses
 * the form that takes the saved label when the label is not blank, and a fixed plain form
 * otherwise. version() builds a plain String from the point's version fields instead of a
 * translated text. The private templates these functions read are declared after them, but as
 * object properties they are set up before the object is first used from outside.
 */
package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.features.worlds.WorldsStrings
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

/** English and Spanish texts of the restore-points feature. A point holds
 *  mods and configs, never worlds. */
object RestorePointStrings {

    val menuItem = Tr("Restore points…", "Puntos de restauración…")
    val title = Tr("Restore points of %s", "Puntos de restauración de %s")

    val body = Tr(
        "Made before mod installs and updates, version changes and modpack updates. " +
            "A point holds the mods and configs; worlds, screenshots and options.txt are never touched.",
        "Se crean antes de instalar o actualizar mods, cambiar de versión y actualizar modpacks. " +
            "Un punto guarda los mods y las configuraciones; los mundos, las capturas y options.txt nunca se tocan.",
    )
    val automatic = Tr("Make restore points automatically", "Crear puntos de restauración automáticamente")
    val keep = Tr("Keep the last", "Conservar los últimos")
    val none = Tr("No restore points yet.", "Aún no hay puntos de restauración.")
    val createNow = Tr("Make one now", "Crear uno ahora")
    val created = Tr("Restore point made.", "Punto de restauración creado.")
    val unchanged = Tr(
        "Nothing changed since the newest restore point.",
        "Nada ha cambiado desde el punto de restauración más reciente.",
    )

    val restore = Tr("Restore", "Restaurar")
    /**
     * The %s is filled by the caller, and the Spanish text keeps the same slot.
     */
    val restoreTitle = Tr("Restore %s?", "¿Restaurar %s?")
    /**
     * Two %s slots filled in order; the Spanish text keeps the same order, so the same two
     * arguments work in both languages.
     */
    val restoreBody = Tr(
        "The mods and configs go back to %s, and the version and loader to %s. " +
            "A restore point of the current state is made first and the current folders go to " +
            "the launcher trash. Worlds are not changed.",
        "Los mods y las configuraciones vuelven al %s, y la versión y el loader a %s. " +
            "Antes se crea un punto del estado actual y las carpetas actuales van a la papelera " +
            "del launcher. Los mundos no cambian.",
    )
    /**
     * Two %s slots that take their arguments in the same order in both languages.
     */
    val restored = Tr("%s was restored to %s.", "%s se restauró al %s.")

    val deleteTitle = Tr("Delete this restore point?", "¿Eliminar este punto de restauración?")
    /**
     * One %s slot that the caller fills.
     */
    val deleteBody = Tr(
        "The restore point from %s is deleted for good.",
        "El punto de restauración del %s se elimina para siempre.",
    )

    /**
     * Takes one string and then two integers, in that order; the argument types must match these
     * specifiers, or formatting gets the wrong kind of value.
     */
    val details = Tr("%s · %d mods · %d config files", "%s · %d mods · %d archivos de configuración")
    val configLeftOut = Tr(
        "Configs were too large and are not part of this point.",
        "Las configuraciones eran demasiado grandes y no forman parte de este punto.",
    )

    val missing = Tr(
        "This restore point no longer exists.",
        "Este punto de restauración ya no existe.",
    )

    /** Restore refused a folder that is a symlink or junction. */
    val linkedFolder = Tr(
        "The %s folder is a link to a shared folder, so it cannot be restored.",
        "La carpeta %s es un enlace a una carpeta compartida, así que no se puede restaurar.",
    )
    /**
     * Shares the worlds feature's Tr value, so both features always show the same wording.
     */
    val closeGameFirst = WorldsStrings.closeGameFirst

    /** Why a point was made, naming the saved label when it is not blank. */
    fun reason(point: RestorePoint): UiText {
        // A label that is empty or only whitespace becomes null here. A label of "  " therefore
        // selects the plain template, for example installPlain for INSTALL.
        val named = point.label.takeIf { it.isNotBlank() }
        // With no else branch, this when must list every RestoreReason, so a new reason does not
        // compile until it gets a branch.
        return when (point.reason) {
            // The elvis falls back to the plain text only when named is null; otherwise the label
            // fills the template's %s.
            RestoreReason.INSTALL -> named?.let { UiText.of(install, it) } ?: UiText.of(installPlain)
            RestoreReason.UPDATE -> named?.let { UiText.of(update, it) } ?: UiText.of(updatePlain)
            RestoreReason.VERSION_CHANGE -> named?.let { UiText.of(versionChange, it) } ?: UiText.of(versionChangePlain)
            RestoreReason.MODPACK_UPDATE -> named?.let { UiText.of(modpackUpdate, it) } ?: UiText.of(modpackUpdatePlain)
            // BEFORE_RESTORE and MANUAL ignore the label even when one is saved, because their
            // templates have no slot.
            RestoreReason.BEFORE_RESTORE -> UiText.of(beforeRestore)
            RestoreReason.MANUAL -> UiText.of(manual)
        }
    }

    /** Version line of a point: "1.21.4 NeoForge 21.1.200". VANILLA names
     *  no loader. */
    fun version(point: RestorePoint): String =
        listOfNotNull(
            point.minecraftVersion,
            point.loader.displayName.takeIf { point.loader != LoaderType.VANILLA },
            point.loaderVersion,
        ).joinToString(" ")

    /**
     * Each of these four templates takes the non-blank label as its single %s.
     */
    private val install = Tr("Before installing %s", "Antes de instalar %s")
    private val update = Tr("Before updating %s", "Antes de actualizar %s")
    private val versionChange = Tr("Before changing the version to %s", "Antes de cambiar la versión a %s")
    private val modpackUpdate = Tr("Before updating the modpack to %s", "Antes de actualizar el modpack a %s")
    private val beforeRestore = Tr("Before restoring an earlier point", "Antes de restaurar un punto anterior")
    private val manual = Tr("Made by hand", "Creado a mano")
    /**
     * The plain forms have no placeholder and are used when the label is blank.
     */
    private val installPlain = Tr("Before installing mods", "Antes de instalar mods")
    private val updatePlain = Tr("Before updating mods", "Antes de actualizar mods")
    private val versionChangePlain = Tr("Before changing the version", "Antes de cambiar la versión")
    private val modpackUpdatePlain = Tr("Before a modpack update", "Antes de actualizar el modpack")
}
