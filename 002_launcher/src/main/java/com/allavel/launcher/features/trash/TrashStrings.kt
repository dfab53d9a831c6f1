/*
 * Holds the trash feature's user-facing text as English and Spanish pairs wrapped in Tr. Some
 * entries carry format placeholders that callers fill, and their order is the same in both
 * languages. The kind function turns a category key into a UiText label built from private Tr
 * values. Any key it does not know gets a generic label that shows the raw key. One entry is
 * reused from WorldsStrings instead of being defined here.
 */
package com.allavel.launcher.features.trash

import com.allavel.launcher.features.worlds.WorldsStrings
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

object TrashStrings {
    val title = Tr("Trash", "Papelera")
    val subtitle = Tr(
        "Deleted instances, mods, worlds and more. Restore them or delete them for good.",
        "Instancias, mods, mundos y más que eliminaste. Restáuralos o elimínalos para siempre.",
    )

    val open = Tr("Open the trash", "Abrir la papelera")
    val openHint = Tr("See what was deleted and put it back", "Mira lo que se eliminó y recupéralo")

    /**
     * The seven-day period is written into the text of both languages, so changing it means
     * editing both strings.
     */
    val autoEmpty = Tr("Delete items older than 7 days", "Eliminar lo que tenga más de 7 días")
    val autoEmptyHint = Tr(
        "Checked when the launcher starts. Turn it off to keep everything until you empty the trash.",
        "Se comprueba al iniciar el launcher. Apágalo para guardarlo todo hasta que vacíes la papelera.",
    )

    val empty = Tr("The trash is empty", "La papelera está vacía")
    val emptyBody = Tr(
        "Instances, mods and worlds you delete wait here before they are cleaned up.",
        "Las instancias, los mods y los mundos que eliminas esperan aquí antes de borrarse.",
    )
    val emptyAll = Tr("Empty trash", "Vaciar papelera")
    val emptyAllTitle = Tr("Empty the trash?", "¿Vaciar la papelera?")
    /**
     * Callers pass an integer count first and then a string value, matching the %d and %s order in
     * both languages.
     */
    val emptyAllBody =
        Tr(
            "Everything in the trash (%d items, %s) is deleted for good. This cannot be undone.",
            "Todo lo de la papelera (%d elementos, %s) se elimina para siempre. No se puede deshacer.",
        )
    val deleteForever = Tr("Delete for good", "Eliminar para siempre")
    val deleteForeverTitle = Tr("Delete %s for good?", "¿Eliminar %s para siempre?")
    val deleteForeverBody =
        Tr("It cannot be restored afterwards.", "Después no se podrá restaurar.")
    val restore = Tr("Restore", "Restaurar")

    val undo = Tr("Undo", "Deshacer")
    val removed = Tr("Moved %s to the trash.", "%s se movió a la papelera.")
    val restored = Tr("Restored %s.", "Se restauró %s.")
    val restoredInstance = Tr("Restored the instance %s.", "Se restauró la instancia %s.")
    val notRestorable =
        Tr(
            "This item cannot be put back automatically. Open the trash folder to copy it yourself.",
            "Este elemento no se puede devolver automáticamente. Abre la carpeta de la papelera para copiarlo tú.",
        )
    val placeTaken =
        Tr(
            "Something named %s is already there. Rename or remove it first.",
            "Ya hay algo llamado %s en ese lugar. Renómbralo o quítalo primero.",
        )
    /**
     * This is the same Tr instance the worlds feature uses, so editing its wording changes both
     * screens.
     */
    val closeGameFirst = WorldsStrings.closeGameFirst

    val emptyTrash = Tr("Empty trash", "Vaciar papelera")
    /**
     * Takes three strings and then an integer day count, in the same order in both languages.
     */
    val meta = Tr("%s · deleted %s · %s · cleaned up in %d d", "%s · eliminado %s · %s · se borra en %d d")

    val deletedAgo = Tr("Deleted %s", "Eliminado %s")
    val expiresIn = Tr("cleaned up in %d d", "se borra en %d d")
    val fromInstance = Tr("from %s", "de %s")

    /**
     * Keys must match exactly, including case. For example, "instances" gives the Instance label,
     * while "logs" or "Worlds" fall to else and render as "Other (logs)" or "Other (Worlds)".
     */
    fun kind(category: String): UiText =
        when (category) {
            "instances" -> UiText.of(instance)
            "content" -> UiText.of(content)
            "worlds" -> UiText.of(world)
            "backups" -> UiText.of(backup)
            "datapacks" -> UiText.of(datapack)
            "screenshots" -> UiText.of(screenshot)
            else -> UiText.of(other, category)
        }

    /**
     * These private pairs come after kind but are still ready for it, because kind reads them only
     * when called, after the object has finished initializing.
     */
    private val instance = Tr("Instance", "Instancia")

    /** A deleted mod or content pack. */
    private val content = Tr("Mod or pack", "Mod o paquete")

    private val world = Tr("World", "Mundo")
    private val backup = Tr("World backup", "Copia de mundo")
    private val datapack = Tr("Data pack", "Paquete de datos")
    private val screenshot = Tr("Screenshot", "Captura")
    private val other = Tr("Other (%s)", "Otro (%s)")

    /**
     * The %d placeholder receives the number of items whose deletion failed.
     */
    val couldNotDelete =
        Tr(
            "%d items could not be deleted (files in use).",
            "No se pudieron eliminar %d elementos (archivos en uso).",
        )
}
