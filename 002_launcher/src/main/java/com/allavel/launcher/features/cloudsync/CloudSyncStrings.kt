/*
 * Holds the cloud sync text as Tr pairs, each with an English and a Spanish form. Named en/es
 * arguments and positional pairs mean the same thing: the first value is English and the second is
 * Spanish. Entries with %s or %d are format patterns. Each pattern must keep the same placeholders
 * in the same order in both languages, because one argument list fills whichever language is
 * shown.
 */
package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.i18n.Tr

/**
 * All user-facing text for cloud sync, in English and Spanish.
 */
object CloudSyncStrings {
    val title = Tr("Cloud sync", "Sincronización en la nube")
    /**
     * Lists what syncs and what never does, so keep it in step with the four kind labels further
     * down if a kind is added or removed.
     */
    val hint = Tr(
        en = "Keeps your instance list, launcher settings, skins and game " +
            "settings profiles the same on every PC where you sign in to Allavel. " +
            "Never synced: sign-in tokens, accounts, folders, Java, JVM " +
            "arguments or commands.",
        es = "Mantiene tus instancias, ajustes del launcher, skins y perfiles " +
            "de ajustes iguales en cada PC donde inicies sesión en Allavel. " +
            "Nunca se sincronizan: tokens de sesión, cuentas, carpetas, Java, " +
            "argumentos de la JVM ni comandos.",
    )
    val signInPrompt = Tr(
        en = "Sign in to your Allavel account to use cloud sync.",
        es = "Inicia sesión con tu cuenta de Allavel para usar la sincronización.",
    )
    /**
     * A shorter form of signInPrompt with the same meaning.
     */
    val signInFirst = Tr("Sign in to Allavel first.", "Inicia sesión en Allavel primero.")
    /**
     * Names the Beta features setting as the place where sync is switched off.
     */
    val betaOff = Tr(
        en = "Cloud sync is turned off in Beta features.",
        es = "La sincronización está desactivada en Funciones beta.",
    )

    val syncNow = Tr("Sync now", "Sincronizar ahora")
    val syncing = Tr("Syncing with the cloud", "Sincronizando con la nube")
    /**
     * This is a separate wording from syncing, for the step that only reads the cloud's contents.
     */
    val listing = Tr("Reading the cloud", "Leyendo la nube")

    /** %s = item title */
    val syncingKind = Tr("Syncing %s", "Sincronizando %s")

    /** %s = time of the last sync */
    val lastSynced = Tr("Last synced: %s", "Última sincronización: %s")
    /**
     * Counterpart of lastSynced for when there is no sync time to show.
     */
    val neverSynced = Tr("Not synced yet", "Aún no sincronizado")

    /**
     * Heading for the four kind labels that follow.
     */
    val whatToSync = Tr("What to sync", "Qué sincronizar")
    /**
     * In each kind label, the bracketed text names what that kind carries.
     */
    val kindInstance = Tr(
        "Instance list (versions, loaders, mods, memory)",
        "Lista de instancias (versiones, loaders, mods, memoria)",
    )
    val kindSettings = Tr(
        "Launcher settings (theme, language, accent, beta features, defaults)",
        "Ajustes del launcher (tema, idioma, acento, funciones beta, valores)",
    )
    val kindSkin = Tr("Skins library", "Biblioteca de skins")
    val kindProfile = Tr("Game settings profiles", "Perfiles de ajustes del juego")

    /** %d uploaded, %d downloaded, %d to restore, %d conflicts */
    val done = Tr(
        "Cloud sync: %d uploaded, %d downloaded, %d to restore, %d conflicts.",
        "Sincronización: %d subidos, %d descargados, %d para restaurar, %d conflictos.",
    )
    /** %d uploaded, %d downloaded, %d conflicts, %d failed */
    val doneFailed = Tr(
        en = "Cloud sync: %d uploaded, %d downloaded, %d conflicts, %d failed " +
            "(see the launcher log).",
        es = "Sincronización: %d subidos, %d descargados, %d conflictos, %d fallidos " +
            "(mira el registro del launcher).",
    )

    /**
     * In conflictLine below, the first %s is the item title and the second is a PC name. The
     * anotherPc phrase fits that second slot.
     */
    val conflicts = Tr("Changed on another PC", "Cambiado en otro PC")

    /** %s = item title, %s = other PC name */
    val conflictLine = Tr(
        "%s changed here and on %s.",
        "%s cambió aquí y en %s.",
    )
    val anotherPc = Tr("another PC", "otro PC")
    /**
     * These two choices correspond to resolveConflict's keepLocal flag: true keeps this PC's copy
     * and false keeps the cloud's.
     */
    val useThisPc = Tr("Use this PC's", "Usar el de este PC")
    val useCloud = Tr("Use the cloud's", "Usar el de la nube")
    /**
     * localGone and cloudGone cover a conflict where one side no longer has the item.
     */
    val localGone = Tr(
        "This item no longer exists on this PC.",
        "Este elemento ya no existe en este PC.",
    )
    val cloudGone = Tr(
        "This item no longer exists in the cloud.",
        "Este elemento ya no existe en la nube.",
    )
    /**
     * Tells the user to sync again instead of repeating the choice, because the cloud copy changed
     * once more.
     */
    val changedAgain = Tr(
        "It changed again on another PC. Sync again.",
        "Cambió otra vez en otro PC. Sincroniza de nuevo.",
    )

    /**
     * restoreTitle repeats this text without the trailing ellipsis.
     */
    val restore = Tr("Restore instances from cloud…", "Restaurar instancias de la nube…")
    val restoreTitle = Tr("Restore instances from cloud", "Restaurar instancias de la nube")
    /**
     * Sets out what a restore brings back and what it leaves out. Items that are no longer
     * available are skipped, and worlds and configs are never in the cloud.
     */
    val restoreHint = Tr(
        en = "Creates the instance and installs its mods, resource packs and " +
            "shaders from Modrinth and CurseForge (checked downloads). Items " +
            "that are no longer available are skipped. Worlds and configs are " +
            "not in the cloud.",
        es = "Crea la instancia e instala sus mods, paquetes de recursos y " +
            "shaders desde Modrinth y CurseForge (descargas verificadas). Se " +
            "omiten los que ya no están disponibles. Los mundos y " +
            "configuraciones no están en la nube.",
    )
    /**
     * Empty-state text for when no cloud instance is missing from this PC.
     */
    val nothingToRestore = Tr(
        "Every cloud instance is already on this PC.",
        "Todas las instancias de la nube ya están en este PC.",
    )
    /**
     * %d is a count, for example "Restore 3" when three instances are picked.
     */
    val restoreSelected = Tr("Restore %d", "Restaurar %d")
    /** %s = instance name */
    val restoring = Tr("Restoring %s from the cloud", "Restaurando %s de la nube")
    /** %s = instance name */
    val restored = Tr("Restored %s.", "%s restaurada.")
    /** %s = instance name, %d = skipped count, %s = skipped names */
    val restoredSkipped = Tr(
        "Restored %s; %d items were not available: %s",
        "%s restaurada; %d elementos no estaban disponibles: %s",
    )

    /**
     * Says the item was ignored, not that the whole sync failed.
     */
    val invalidItem = Tr(
        en = "This cloud item is not valid and was ignored.",
        es = "Este elemento de la nube no es válido y se ignoró.",
    )

    val openInstance = Tr("Open", "Abrir")
    /**
     * Matches restoreHint's note that worlds are not in the cloud.
     */
    val worldBackupsNote = Tr(
        "World backups are not synced.",
        "Las copias de los mundos no se sincronizan.",
    )
}
