/*
 * Gathers the user-facing texts of the worlds tab as values of one object, each built by passing
 * Tr an English text and then a Spanish one. The groups cover the world list and its rows,
 * backups, copying to another instance, data packs and automatic backups. Entries that contain %d
 * or %s are format templates. In every pair the two texts carry the same placeholders in the same
 * order, so one set of arguments fits both languages.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.i18n.Tr

/** All Worlds-tab copy in one place ([com.allavel.launcher.i18n.Tr]). */
object WorldsStrings {
    val tab = Tr("Worlds", "Mundos")
    val empty = Tr("No worlds yet", "Aún no hay mundos")
    val emptyBody = Tr(
        "Singleplayer worlds you create in this instance appear here.",
        "Los mundos de un jugador que crees en esta instancia aparecen aquí.",
    )
    /**
     * The %d takes an integer; for example, a count of 3 gives "3 worlds" or "3 mundos".
     */
    val count = Tr("%d worlds", "%d mundos")
    /**
     * Holds a fixed text with no placeholder, so a count of one can read "1 world" instead of the
     * "1 worlds" that count would give.
     */
    val countOne = Tr("1 world", "1 mundo")
    val refresh = Tr("Refresh", "Actualizar")
    val openSaves = Tr("Open saves folder", "Abrir carpeta saves")
    /**
     * The %s takes a single string argument, shown after the colon in either language.
     */
    val loadError = Tr("Could not read the worlds: %s", "No se pudieron leer los mundos: %s")

    // Row chrome
    val unreadable = Tr("Unreadable level.dat", "level.dat ilegible")
    /**
     * The next four values name game modes; hardcore and cheats, which follow them, are separate
     * labels.
     */
    val survival = Tr("Survival", "Supervivencia")
    val creative = Tr("Creative", "Creativo")
    val adventure = Tr("Adventure", "Aventura")
    val spectator = Tr("Spectator", "Espectador")
    val hardcore = Tr("Hardcore", "Extremo")
    val cheats = Tr("Cheats", "Trucos")
    val lastPlayed = Tr("Played %s", "Jugado %s")
    val playWorld = Tr("Play this world", "Jugar este mundo")
    /**
     * Sits beside playWorld: its text says the game starts without opening the world on versions
     * lacking Quick Play, so the player picks the world in Singleplayer.
     */
    val playWorldOld = Tr(
        "Starts the game (this version has no Quick Play: pick the world in Singleplayer)",
        "Inicia el juego (esta versión no tiene Quick Play: elige el mundo en Un jugador)",
    )
    val backUp = Tr("Back up", "Copia de seguridad")
    val copyTo = Tr("Copy to another instance…", "Copiar a otra instancia…")
    val openWorldFolder = Tr("Open world folder", "Abrir carpeta del mundo")
    val deleteWorld = Tr("Delete world", "Eliminar mundo")
    /**
     * The \" escapes put literal double quotes around the %s in both texts, as in the other titles
     * and messages here that quote a name.
     */
    val deleteTitle = Tr("Delete \"%s\"?", "¿Eliminar \"%s\"?")
    val deleteBody = Tr(
        "The world is moved to the launcher trash, where you can still recover it.",
        "El mundo se mueve a la papelera del launcher, donde aún puedes recuperarlo.",
    )
    val deleted = Tr("Moved \"%s\" to the trash", "\"%s\" se movió a la papelera")
    val closeGameFirst = Tr(
        "Close the game of this instance first.",
        "Cierra primero el juego de esta instancia.",
    )

    // Backups
    val backups = Tr("Backups", "Copias de seguridad")
    val noBackups = Tr("No backups yet.", "Aún no hay copias de seguridad.")
    val backingUp = Tr("Backing up %s", "Creando copia de %s")
    val backingUpInGame = Tr("Backing up %s (from the game)", "Creando copia de %s (desde el juego)")
    val backupRunning = Tr("A backup of \"%s\" is already running", "Ya se está creando una copia de \"%s\"")
    /**
     * Takes two string arguments in order: the first fills the quoted name, the second the
     * parentheses.
     */
    val backedUp = Tr("Backed up \"%s\" (%s)", "Copia de \"%s\" creada (%s)")
    val restore = Tr("Restore", "Restaurar")
    val restoreTitle = Tr("Restore this backup?", "¿Restaurar esta copia?")
    /**
     * Takes two %s arguments in order: the quoted name first, then the text after "from" in
     * English or "del" in Spanish.
     */
    val restoreBody = Tr(
        "\"%s\" is replaced by the backup from %s. The current world is moved to the launcher trash first, so it can still be recovered.",
        "\"%s\" se reemplaza por la copia del %s. El mundo actual se mueve antes a la papelera del launcher, así que aún se puede recuperar.",
    )
    val restoring = Tr("Restoring %s", "Restaurando %s")
    val restored = Tr("Restored \"%s\" from the backup", "\"%s\" restaurado desde la copia")
    val deleteBackupTitle = Tr("Delete this backup?", "¿Eliminar esta copia?")
    val deleteBackupBody = Tr(
        "The backup from %s is moved to the launcher trash.",
        "La copia del %s se mueve a la papelera del launcher.",
    )
    val orphanBackups = Tr("Backups of removed worlds", "Copias de mundos eliminados")

    // Copy to another instance
    val copyTitle = Tr("Copy \"%s\" to…", "Copiar \"%s\" a…")
    val copyBody = Tr(
        "The world is copied into the instance's saves folder; the original stays here.",
        "El mundo se copia en la carpeta saves de la instancia; el original se queda aquí.",
    )
    val noOtherInstances = Tr("There is no other instance to copy to.", "No hay otra instancia a la que copiar.")
    val copying = Tr("Copying %s", "Copiando %s")
    val copied = Tr("Copied \"%s\" to %s", "\"%s\" copiado a %s")
    val copyAction = Tr("Copy", "Copiar")

    // Data packs
    val datapacks = Tr("Data packs", "Paquetes de datos")
    val noDatapacks = Tr("No data packs in this world.", "Este mundo no tiene paquetes de datos.")
    val addDatapack = Tr("Add data pack", "Añadir paquete de datos")
    val folderPack = Tr("Folder", "Carpeta")
    /**
     * The %s names the place where disabled packs are kept.
     */
    val disabledNote = Tr(
        "Disabled packs are kept in %s, which the game does not load.",
        "Los paquetes desactivados se guardan en %s, que el juego no carga.",
    )
    val removeDatapackTitle = Tr("Remove \"%s\"?", "¿Quitar \"%s\"?")
    val removeDatapackBody = Tr(
        "The data pack is moved to the launcher trash.",
        "El paquete de datos se mueve a la papelera del launcher.",
    )
    val datapackSearchTitle = Tr(
        "Add a data pack to \"%s\"",
        "Añadir un paquete de datos a \"%s\"",
    )
    val datapackSearchHint = Tr(
        "Search Modrinth data packs for %s",
        "Buscar paquetes de datos de Modrinth para %s",
    )
    /**
     * The %s follows the word Minecraft in both texts.
     */
    val datapackSearchEmpty = Tr(
        "No data packs found for Minecraft %s.",
        "No se encontraron paquetes de datos para Minecraft %s.",
    )
    val install = Tr("Install", "Instalar")
    val installing = Tr("Installing…", "Instalando…")
    val downloads = Tr("%s downloads", "%s descargas")

    // Auto-backup (safety net)
    val autoBackingUp = Tr("Automatic world backup: %s", "Copia automática de mundos: %s")
    /**
     * Arguments go in order, the integer count first and then a string; for example, 2 and a name
     * give "Backed up 2 changed worlds of" followed by that name.
     */
    val autoBackedUp = Tr(
        "Backed up %d changed worlds of %s",
        "Se copiaron %d mundos modificados de %s",
    )
    /**
     * The %s is a single string placed after the colon.
     */
    val autoBackupFailedUpdate = Tr(
        "The automatic world backup before the update failed, so nothing was updated: %s",
        "La copia automática de mundos antes de actualizar falló, así que no se actualizó nada: %s",
    )
}
