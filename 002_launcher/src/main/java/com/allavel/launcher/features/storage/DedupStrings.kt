/*
 * Holds the user-facing texts for the duplicate-file feature, each given as an English text
 * followed by a Spanish one. Some texts carry %d and %s placeholders, and both languages keep them
 * in the same order.
 */
package com.allavel.launcher.features.storage

import com.allavel.launcher.i18n.Tr

object DedupStrings {
    val title = Tr("Duplicate files", "Archivos duplicados")
    /**
     * This hint separates the disk space actually used from the per-instance usage shown above it,
     * which still counts each linked file.
     */
    val hint = Tr(
        "Identical mods, resource packs, shader packs and game jars in several " +
            "instances are stored once (hard links). The disk usage above still " +
            "counts them in each instance.",
        "Los mods, paquetes de recursos, shaders y jars del juego idénticos en " +
            "varias instancias se guardan una sola vez (enlaces duros). El uso del " +
            "disco de arriba los sigue contando en cada instancia.",
    )
    val find = Tr("Find duplicates", "Buscar duplicados")
    val finding = Tr("Looking for duplicate files", "Buscando archivos duplicados")
    val linking = Tr("Storing duplicate files once", "Guardando una sola vez los archivos duplicados")
    val none = Tr("No duplicate files found.", "No se encontraron archivos duplicados.")
    /**
     * The %d is a file count and the %s is the freed amount. Both languages expect them in that
     * order.
     */
    val found = Tr(
        "%d files are stored more than once; linking them frees %s.",
        "%d archivos están guardados más de una vez; enlazarlos libera %s.",
    )
    val link = Tr("Store once", "Guardar una vez")
    val confirmTitle = Tr("Store duplicate files once?", "¿Guardar una sola vez los duplicados?")
    val confirmBody = Tr(
        "%d files become hard links to one copy (%s freed). Each instance keeps its " +
            "files; updating or removing a mod in one instance does not change the others.",
        "%d archivos pasan a ser enlaces duros a una sola copia (se liberan %s). " +
            "Cada instancia conserva sus archivos; actualizar o quitar un mod en una " +
            "no cambia las demás.",
    )
    val done = Tr("Stored %d files once and freed %s.", "Se guardaron %d archivos una sola vez y se liberaron %s.")
    /**
     * This text takes three values in this order: the linked count, the freed amount, then the
     * count left as copies.
     */
    val doneUnsupported = Tr(
        "Stored %d files once and freed %s. %d stay as copies: their drive does not support hard links.",
        "Se guardaron %d archivos una sola vez y se liberaron %s. %d siguen como copias: su unidad no admite enlaces duros.",
    )
    /**
     * Shown instead of starting the work while a game or install is active.
     */
    val busy = Tr(
        "A game is running or an install is in progress. Try again when it is done.",
        "Hay un juego abierto o una instalación en curso. Inténtalo cuando termine.",
    )
}
