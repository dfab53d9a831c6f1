/*
 * Holds the English and Spanish text for the storage and cleanup screens as Tr values, one per
 * label, hint, warning and dialog line. Several texts carry %s and %d placeholders that callers
 * fill in order of appearance, and every Spanish version keeps the same placeholders in the same
 * order. Four functions map CleanupBlock, CleanupAction and StorageCategory constants to their
 * text through when expressions with no else branch, so a new enum constant fails to compile until
 * its text is added here.
 */
package com.allavel.launcher.features.storage

import com.allavel.launcher.i18n.Tr

object StorageStrings {
    val title = Tr(en = "Storage", es = "Almacenamiento")
    val subtitle = Tr(
        en = "Disk space used by the launcher and what can be freed",
        es = "Espacio en disco del launcher y lo que se puede liberar",
    )

    val open = Tr(en = "Storage and cleanup", es = "Almacenamiento y limpieza")
    val openHint = Tr(en = "See what uses disk space and free it", es = "Mira qué ocupa espacio y libéralo")

    /**
     * Shown instead of the cleanup controls when the beta setting is off; the Settings path in the
     * text must match the real menu labels.
     */
    val betaOff = Tr(
        en = "Storage cleanup is a beta feature; turn it on in Settings › Beta features.",
        es = "La limpieza de almacenamiento es una función beta; actívala en Ajustes › Funciones beta.",
    )

    val scanning = Tr(en = "Measuring disk usage", es = "Midiendo el uso del disco")
    val cleaning = Tr(en = "Freeing disk space", es = "Liberando espacio")
    val rescan = Tr(en = "Measure again", es = "Volver a medir")
    /**
     * Takes two string arguments in order; the Spanish text swaps only the word between them, so
     * the same argument order works for both languages.
     */
    val total = Tr(en = "%s in %s", es = "%s en %s")
    val notScanned = Tr(en = "Not measured yet.", es = "Aún sin medir.")
    val usage = Tr(en = "Disk usage", es = "Uso del disco")
    val instances = Tr(en = "Instances", es = "Instancias")
    val actions = Tr(en = "Free space", es = "Liberar espacio")
    /**
     * The single %s takes an already formatted size string, not a number.
     */
    val freed = Tr(en = "Freed %s", es = "Se liberaron %s")
    val nothing = Tr(en = "Nothing to remove.", es = "No hay nada que eliminar.")
    /**
     * %d takes an integer count and %s a formatted size, in that order; for example, 3 items and a
     * size string produce "3 items, " followed by that size.
     */
    val items = Tr(en = "%d items, %s", es = "%d elementos, %s")
    /**
     * %d is the number of entries left unlisted after a shortened list.
     */
    val more = Tr(en = "…and %d more", es = "…y %d más")

    /** Confirmation dialog. */
    val confirmTitle = Tr(en = "%s?", es = "¿%s?")
    /**
     * %s takes the thing being deleted and %d its file count, in that order in both languages.
     */
    val confirmFree = Tr(
        en = "This permanently deletes %s (%d files). It cannot be undone.",
        es = "Esto elimina para siempre %s (%d archivos). No se puede deshacer.",
    )
    val delete = Tr(en = "Delete", es = "Eliminar")
    val review = Tr(en = "Review…", es = "Revisar…")
    val olderThan = Tr(en = "Older than", es = "Más antiguas que")
    /**
     * %d is a whole number of days, used together with the olderThan label.
     */
    val days = Tr(en = "%d days", es = "%d días")

    val emptyTrash = Tr(en = "Empty trash", es = "Vaciar papelera")
    val emptyTrashHint = Tr(
        en = "Deleted instances, mods, worlds and servers in the launcher trash.",
        es = "Instancias, mods, mundos y servidores eliminados en la papelera del launcher.",
    )
    val clearCaches = Tr(en = "Clear caches", es = "Borrar cachés")
    /**
     * This text states that content identity records survive clearing caches, so it must stay in
     * step with what CLEAR_CACHES removes.
     */
    val clearCachesHint = Tr(
        en = "Images, kept downloads and other cached files; they are fetched again when needed. " +
            "Content identity records are kept so installed mods are still recognised offline.",
        es = "Imágenes, descargas guardadas y otros archivos en caché; se vuelven a obtener cuando " +
            "hagan falta. Se conservan los registros de identidad del contenido para reconocer los " +
            "mods instalados sin conexión.",
    )
    val removeUnused = Tr(en = "Remove unused game files", es = "Eliminar archivos del juego sin usar")
    val removeUnusedHint = Tr(
        en = "Game versions, libraries, assets and Java runtimes no instance uses. " +
            "They are downloaded again if an instance needs them later.",
        es = "Versiones, bibliotecas, recursos y entornos de Java que ninguna instancia usa. " +
            "Se descargan de nuevo si una instancia los necesita.",
    )
    val deleteInstallers = Tr(en = "Delete update installers", es = "Eliminar instaladores de actualizaciones")
    val deleteInstallersHint = Tr(
        en = "Downloaded launcher installers in the updates folder.",
        es = "Instaladores del launcher descargados en la carpeta de actualizaciones.",
    )
    val pruneBackups = Tr(en = "Delete old world backups", es = "Eliminar copias antiguas de mundos")
    /**
     * The promise that the newest backup of each world is kept must stay in step with what
     * PRUNE_BACKUPS deletes.
     */
    val pruneBackupsHint = Tr(
        en = "The newest backup of every world is always kept.",
        es = "Siempre se conserva la copia más reciente de cada mundo.",
    )

    /** Warnings: cleanup kept part of the files because one it relies on may be in use. */
    val keptUnreadable = Tr(
        en = "Libraries and assets are kept: a version file in use could not be read.",
        es = "Se conservan bibliotecas y recursos: no se pudo leer un archivo de versión en uso.",
    )
    /**
     * Shown when unused-file cleanup keeps asset files because an asset index that is in use is
     * missing.
     */
    val keptAssetIndex = Tr(
        en = "Asset files are kept: an asset index in use is missing.",
        es = "Se conservan los archivos de recursos: falta un índice de recursos en uso.",
    )
    val blockedGame = Tr(
        en = "A game is running or starting. Close it first.",
        es = "Hay un juego en marcha o iniciándose. Ciérralo primero.",
    )
    val blockedServer = Tr(
        en = "A server on this computer is running. Stop it first.",
        es = "Hay un servidor en este equipo en marcha. Detenlo primero.",
    )
    val blockedInstall = Tr(
        en = "An install is in progress. Wait until it finishes.",
        es = "Hay una instalación en curso. Espera a que termine.",
    )
    val blockedUpdate = Tr(
        en = "A launcher update is downloading.",
        es = "Se está descargando una actualización del launcher.",
    )
    val blockedWorld = Tr(
        en = "A world backup or restore is running.",
        es = "Hay una copia o restauración de un mundo en curso.",
    )

    /**
     * Each CleanupBlock constant maps to one blocked message; the when has no else branch, so
     * every constant needs a case here.
     */
    fun blockedText(block: CleanupBlock): Tr = when (block) {
        CleanupBlock.GAME_RUNNING -> blockedGame
        CleanupBlock.SERVER_RUNNING -> blockedServer
        CleanupBlock.INSTALL_RUNNING -> blockedInstall
        CleanupBlock.UPDATE_DOWNLOADING -> blockedUpdate
        CleanupBlock.WORLD_TASK_RUNNING -> blockedWorld
    }

    /**
     * Gives the label for each cleanup action; confirmTitle's %s can take this title.
     */
    fun actionTitle(action: CleanupAction): Tr = when (action) {
        CleanupAction.EMPTY_TRASH -> emptyTrash
        CleanupAction.CLEAR_CACHES -> clearCaches
        CleanupAction.REMOVE_UNUSED -> removeUnused
        CleanupAction.DELETE_UPDATE_INSTALLERS -> deleteInstallers
        CleanupAction.PRUNE_BACKUPS -> pruneBackups
    }

    /**
     * Private hint text per action; adding a CleanupAction constant needs a case here as well as
     * in actionTitle.
     */
    private fun actionHint(action: CleanupAction): Tr = when (action) {
        CleanupAction.EMPTY_TRASH -> emptyTrashHint
        CleanupAction.CLEAR_CACHES -> clearCachesHint
        CleanupAction.REMOVE_UNUSED -> removeUnusedHint
        CleanupAction.DELETE_UPDATE_INSTALLERS -> deleteInstallersHint
        CleanupAction.PRUNE_BACKUPS -> pruneBackupsHint
    }

    /**
     * Exposes actionHint only inside the module; it adds no other logic.
     */
    internal fun hint(action: CleanupAction): Tr = actionHint(action)

    /**
     * Unlike the fields above, each call builds a new Tr, and INSTANCES repeats the text of the
     * instances field rather than reusing it, so an edit to one does not change the other.
     */
    fun categoryTitle(category: StorageCategory): Tr = when (category) {
        StorageCategory.INSTANCES -> Tr(en = "Instances", es = "Instancias")
        StorageCategory.VERSIONS -> Tr(en = "Game versions", es = "Versiones del juego")
        StorageCategory.LIBRARIES -> Tr(en = "Libraries", es = "Bibliotecas")
        StorageCategory.ASSETS -> Tr(en = "Assets (sounds, languages)", es = "Recursos (sonidos, idiomas)")
        StorageCategory.RUNTIMES -> Tr(en = "Java runtimes", es = "Entornos de Java")
        StorageCategory.CACHE_IMAGES -> Tr(en = "Image cache", es = "Caché de imágenes")
        // The title differs from the other caches because clearCachesHint says content identity
        // records are kept.
        StorageCategory.CACHE_CONTENT ->
            Tr(en = "Content identity cache", es = "Caché de identidad del contenido")
        StorageCategory.CACHE_DOWNLOADS -> Tr(en = "Download cache", es = "Caché de descargas")
        StorageCategory.CACHE_OTHER -> Tr(en = "Other caches", es = "Otras cachés")
        StorageCategory.UPDATES -> Tr(en = "Launcher updates", es = "Actualizaciones del launcher")
        StorageCategory.BACKUPS -> Tr(en = "World backups", es = "Copias de mundos")
        StorageCategory.TRASH -> Tr(en = "Trash", es = "Papelera")
        StorageCategory.LOGS -> Tr(en = "Logs", es = "Registros")
        StorageCategory.OTHER -> Tr(en = "Other launcher data", es = "Otros datos del launcher")
    }
}
