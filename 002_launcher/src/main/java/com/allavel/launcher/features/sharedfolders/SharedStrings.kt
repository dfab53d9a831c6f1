/*
 * Holds the fixed texts for the shared-folders feature, each as a pair of English and Spanish
 * strings. Several are format patterns. Callers must pass arguments in the order of their
 * placeholders, and both strings in a pair use the same order.
 */
package com.allavel.launcher.features.sharedfolders

import com.allavel.launcher.i18n.Tr

object SharedStrings {
    val menuItem = Tr("Shared folders…", "Carpetas compartidas…")
    val title = Tr("Shared folders", "Carpetas compartidas")
    val intro = Tr(
        "A shared folder is used by every instance that shares it. Files already in this instance are " +
            "moved into it (nothing is overwritten); stopping sharing copies the files back.",
        "Una carpeta compartida la usan todas las instancias que la comparten. Los archivos de esta " +
            "instancia se mueven a ella (no se sobrescribe nada); al dejar de compartir se copian de vuelta.",
    )
    val sharedName = Tr("Shared folder name", "Nombre de la carpeta compartida")
    /**
     * Takes one string argument for its single %s placeholder.
     */
    val existing = Tr("Existing: %s", "Existentes: %s")
    val local = Tr("Only this instance", "Solo esta instancia")
    /**
     * Takes one string, the shared folder's name, which is shown inside quotes.
     */
    val sharedWith = Tr("Shared as \"%s\"", "Compartida como \"%s\"")
    val elsewhere = Tr("Linked outside the launcher (left alone)", "Enlazada fuera del launcher (no se toca)")
    val share = Tr("Share", "Compartir")
    val unshare = Tr("Stop sharing", "Dejar de compartir")
    /**
     * Needs five arguments in order: two strings for %s, then three integers for the %d
     * placeholders. Both languages read the counts as moved, renamed and duplicates removed.
     */
    val shared = Tr(
        "%s now shared as \"%s\": %d moved, %d renamed, %d duplicates removed.",
        "%s compartida como \"%s\": %d movidos, %d renombrados, %d duplicados eliminados.",
    )
    /**
     * Takes a string and then an integer file count.
     */
    val unshared = Tr(
        "%s is a normal folder again (%d files copied).",
        "%s vuelve a ser una carpeta normal (%d archivos copiados).",
    )
    /**
     * Takes the rejected name as its single string argument.
     */
    val badName = Tr("\"%s\" cannot be a folder name.", "\"%s\" no puede ser un nombre de carpeta.")
    val alreadyShared = Tr(
        "This folder is already shared as \"%s\". Stop sharing it first.",
        "Esta carpeta ya está compartida como \"%s\". Deja de compartirla primero.",
    )
    /**
     * Takes a single string argument.
     */
    val linkedElsewhere = Tr(
        "%s is a link made outside the launcher; it is left alone.",
        "%s es un enlace creado fuera del launcher; no se toca.",
    )
    /**
     * Takes a single string argument.
     */
    val notAFolder = Tr("%s is a file, not a folder.", "%s es un archivo, no una carpeta.")
    val notShared = Tr("This folder is not shared.", "Esta carpeta no está compartida.")
    val stopGame = Tr("Close the game first.", "Cierra el juego primero.")
    val betaOff = Tr(
        "Turn on \"Shared folders\" in Settings › Beta features first.",
        "Activa primero \"Carpetas compartidas\" en Ajustes › Funciones beta.",
    )
}
