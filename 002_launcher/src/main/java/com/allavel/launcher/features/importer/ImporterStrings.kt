/*
 * Holds the two-language text of the import wizard as constant Tr values, English first and
 * Spanish second in every constructor call. The groups run in the order a migration meets them:
 * detector reasons for refusing an instance, notes on data that stays behind, the migration
 * report, the picker card and then the wizard screens. Placeholders are positional %s and %d, not
 * indexed, and every entry here keeps the same placeholders in the same order in both languages,
 * so one argument list fits either language.
 */
package com.allavel.launcher.features.importer

import com.allavel.launcher.i18n.Tr

/**
 * Every user-facing string of the import wizard, each as a [Tr] so the
 * wizard follows the app language.
 */
object ImporterStrings {

    // ── Detectors (finding other launchers' data) ────────────────────────

    // Reasons an instance cannot be imported.
    val noVersion = Tr(
        "its Minecraft version is unknown.",
        "su versión de Minecraft es desconocida.",
    )

    /** %s → the version string that made no sense. */
    val badVersion = Tr(
        "it declares an invalid version (\"%s\").",
        "declara una versión no válida (\"%s\").",
    )

    /** %s → the loader id. */
    val unknownLoader = Tr(
        "it uses a loader Allavel does not support (%s).",
        "usa un loader que Allavel no admite (%s).",
    )

    /** %s → the loader name. Its version string is unknown. */
    val noLoaderVersion = Tr(
        "its %s version is unknown.",
        "su versión de %s es desconocida.",
    )

    /** %s → the missing folder's display path. */
    val noGameDir = Tr(
        "its game folder is missing (%s).",
        "falta su carpeta del juego (%s).",
    )

    /** %s → the folder that is a link. */
    val linkedGameDir = Tr(
        "its game folder is a link (%s); links are not followed.",
        "su carpeta del juego es un enlace (%s); los enlaces no se siguen.",
    )

    /**
     * Has no placeholder and ends in a colon and space, so a reason such as noVersion or
     * linkedGameDir is appended right after it. Those reasons start lowercase and end with a
     * period for that reason; keep that shape when adding one.
     */
    val cannotImportShort = Tr(
        "Can't import: ",
        "No se puede importar: ",
    )

    /** %s → instance name. Full reason prefix. */
    val cannotImport = Tr(
        "%s cannot be imported: ",
        "No se puede importar %s: ",
    )

    /** %s → launcher name. */
    val sourceUnreadable = Tr(
        "Could not read the %s instances: ",
        "No se pudieron leer las instancias de %s: ",
    )

    /** %1$s needed, %2$s available. */
    val noSpace = Tr(
        "Not enough disk space: the import needs %s, %s are free.",
        "No hay espacio suficiente: la importación necesita %s y hay %s libres.",
    )

    // ── Not-migrated notes ───────────────────────────────────────────────

    /** %s → launcher name. */
    val noteSharedFolder = Tr(
        "%s plays from your Minecraft folder: its worlds, mods, packs and" +
            " servers come with \"Minecraft folder\".",
        "%s juega desde tu carpeta de Minecraft: sus mundos, mods, paquetes" +
            " y servidores vienen con \"Carpeta de Minecraft\".",
    )

    /**
     * The launcher name is written into the text here, unlike noteSharedFolder, which takes it as
     * an argument.
     */
    val noteFeather = Tr(
        "Feather's own client mod, cosmetics and account stay with Feather.",
        "El mod de cliente, los cosméticos y la cuenta de Feather se quedan en Feather.",
    )

    /**
     * The quoted folder name must match the minecraftFolder label in both languages, as it also
     * must in noteSharedFolder, or the note points at an origin the user can't find.
     */
    val noteLunar = Tr(
        "Lunar Client plays from your Minecraft folder (worlds, servers and" +
            " screenshots come with \"Minecraft folder\"). Its game builds," +
            " mods, cosmetics and settings stay with Lunar.",
        "Lunar Client juega desde tu carpeta de Minecraft (mundos, servidores" +
            " y capturas vienen con \"Carpeta de Minecraft\"). Sus versiones del" +
            " juego, mods, cosméticos y ajustes se quedan en Lunar.",
    )

    /**
     * No placeholder; it gives the reason accounts from that source are not listed at all.
     */
    val noteModrinthAccounts = Tr(
        "Modrinth App keeps its accounts next to their sign-in tokens, so" +
            " they are not read.",
        "Modrinth App guarda sus cuentas junto a sus tokens de inicio de" +
            " sesión, así que no se leen.",
    )

    // Origin label.
    val minecraftFolder = Tr("Minecraft folder", "Carpeta de Minecraft")

    // ── Report ───────────────────────────────────────────────────────────

    val running = Tr("Moving to Allavel", "Pasando a Allavel")

    /** %s → the report's date and time. */
    val reportTitle = Tr(
        "Allavel migration report · %s",
        "Informe de migración de Allavel · %s",
    )

    /**
     * Says the same thing as summaryCancelled and reportItemCancelled, so a wording change in one
     * should be carried to the other two.
     */
    val reportCancelled = Tr(
        "The migration was cancelled. Finished instances are kept; the one" +
            " in progress was removed completely.",
        "La migración se canceló. Las instancias terminadas se conservan; la" +
            " que estaba en curso se quitó por completo.",
    )

    /** %s → reason. */
    val reportFailed = Tr(
        "The migration stopped: %s",
        "La migración se detuvo: %s",
    )

    /**
     * Heading of the per-instance section; reportNone fills it when the selection was empty.
     */
    val reportInstances = Tr("Instances", "Instancias")

    val reportNone = Tr("Nothing selected.", "No se seleccionó nada.")

    /** %s → the instance name it is imported as. */
    val reportImported = Tr("imported as \"%s\"", "importada como \"%s\"")

    /** %s → reason. */
    val reportItemFailed = Tr("not imported: %s", "no importada: %s")

    /**
     * Outcome line for the one instance running at cancel time, as opposed to reportItemNotStarted
     * for the ones queued after it.
     */
    val reportItemCancelled = Tr(
        "cancelled (nothing of it was kept)",
        "cancelada (no se conservó nada)",
    )

    /**
     * Outcome line for instances still queued when the run stopped.
     */
    val reportItemNotStarted = Tr(
        "not started (run the migration again to import it)",
        "sin empezar (vuelve a ejecutar la migración para importarla)",
    )

    /** %1$d imported, %2$d duplicates left out. */
    val reportServers = Tr(
        "servers list: %d servers, %d duplicates left out",
        "lista de servidores: %d servidores, %d duplicados omitidos",
    )

    /** %1$s label, %2$s reason. */
    val reportSkippedFile = Tr("skipped %s: %s", "omitido %s: %s")

    /**
     * Heading over reportSettingsApplied or reportSettingsKept, one of which follows.
     */
    val reportSettings = Tr("Settings", "Ajustes")

    /** %1$s source name, %2$s "max 512 MB · JVM: …". */
    val reportSettingsApplied = Tr(
        "default memory and Java arguments from %s: %s",
        "memoria y argumentos de Java predeterminados de %s: %s",
    )

    /**
     * The fixed alternative to reportSettingsApplied, with no placeholder, for when the defaults
     * were not taken over.
     */
    val reportSettingsKept = Tr(
        "default memory and Java arguments: unchanged",
        "memoria y argumentos de Java predeterminados: sin cambios",
    )

    /** %s → the Java version that was added to Allavel. */
    val reportJavaAdded = Tr("Java added: %s", "Java añadido: %s")

    /**
     * Takes the same kind of argument as reportJavaAdded.
     */
    val reportJavaNotAdded = Tr(
        "Java not added (it no longer exists): %s",
        "Java no añadido (ya no existe): %s",
    )

    /**
     * There is only a plural form here, so a count of 1 reads as "skins … : 1", which still reads
     * correctly because the number comes after the colon.
     */
    val reportSkins = Tr(
        "skins added to the Skins library: %d",
        "skins añadidos a la biblioteca de skins: %d",
    )

    val reportAccounts = Tr("Accounts", "Cuentas")

    /**
     * A fixed statement with no placeholder, shown in the accounts section whatever was selected.
     */
    val reportNoCredentials = Tr(
        "No passwords, tokens or sign-in data were read or copied from other launchers.",
        "No se leyeron ni copiaron contraseñas, tokens ni datos de inicio de" +
            " sesión de otros launchers.",
    )

    /**
     * One of two per-account outcome lines. Accounts are never carried over, so the report only
     * says what the user must do.
     */
    val reportAccountSignIn = Tr(
        "Microsoft account: not imported, sign in again in Allavel",
        "cuenta de Microsoft: no importada, vuelve a iniciar sesión en Allavel",
    )

    /**
     * The second per-account outcome line, with the reason offline profiles are left out.
     */
    val reportAccountOffline = Tr(
        "offline profile: not imported (offline accounts need a Microsoft" +
            " account that owns Minecraft)",
        "perfil sin conexión: no importado (las cuentas sin conexión necesitan" +
            " una cuenta de Microsoft que tenga Minecraft)",
    )

    /**
     * The English text is the same as notesTitle, but the Spanish differs ("No migrado" here, "No
     * se migra" there), so the two are kept as separate entries.
     */
    val reportNotes = Tr("Not migrated", "No migrado")

    // Skip reasons.
    val skipLink = Tr("a link (not followed)", "un enlace (no se sigue)")

    /**
     * Like the other skip reasons, this is a lowercase fragment that fills the second %s of
     * reportSkippedFile, giving for example "skipped options.txt: an unsafe path".
     */
    val skipUnsafe = Tr("an unsafe path", "una ruta no segura")

    /**
     * A skip reason for an entry that exists but is a folder or other non-file.
     */
    val skipNotFile = Tr("not a regular file", "no es un archivo normal")

    /**
     * A skip reason that keeps other launchers' account files out of a copy.
     */
    val skipAccountFile = Tr(
        "another launcher's account file",
        "archivo de cuentas de otro launcher",
    )

    /**
     * A skip reason for a world the user unticked in the worlds list.
     */
    val skipWorld = Tr("world left out", "mundo omitido")

    // ── Launcher-picker card ─────────────────────────────────────────────

    val cardTitle = Tr(
        "Import from another launcher",
        "Importar desde otro launcher",
    )

    /**
     * Its promise that everything is copied matches wizardIntro and worldsHint, so the three
     * should change together.
     */
    val cardBody = Tr(
        "Move instances, worlds, mods, servers and settings from other" +
            " launchers into Allavel. Everything is copied; the other" +
            " launchers are not changed.",
        "Pasa instancias, mundos, mods, servidores y ajustes de otros" +
            " launchers a Allavel. Todo se copia; los otros launchers no" +
            " se modifican.",
    )

    /**
     * The trailing ellipsis marks that the button opens the wizard rather than starting an import.
     */
    val openWizard = Tr("Move to Allavel…", "Pasar a Allavel…")

    /**
     * Short label for the import entry point; firstRunHint names the same place as "Settings ›
     * Import".
     */
    val library = Tr("Import", "Importar")

    // ── Wizard ───────────────────────────────────────────────────────────

    val wizardTitle = Tr("Move to Allavel", "Pasar a Allavel")

    /**
     * Wizard counterpart of cardBody, with the same copy-only promise.
     */
    val wizardIntro = Tr(
        "Bring your instances, worlds, mods and settings over from other" +
            " launchers. Everything is copied: the other launchers are not" +
            " changed.",
        "Trae tus instancias, mundos, mods y ajustes desde otros launchers." +
            " Todo se copia: los otros launchers no se modifican.",
    )

    /**
     * The "›" path must stay in step with the labels of the menu it names.
     */
    val firstRunHint = Tr(
        "You can do this later from Settings › Import.",
        "Puedes hacerlo más tarde desde Ajustes › Importar.",
    )

    val scanning = Tr("Looking for other launchers…", "Buscando otros launchers…")

    /**
     * Shown after scanning ends empty. It lists the three folder kinds that folderTitle accepts.
     */
    val nothingFound = Tr(
        "No other launchers were found in the usual folders. Choose a" +
            " launcher's folder, an instances folder or a .minecraft folder" +
            " yourself.",
        "No se encontraron otros launchers en las carpetas habituales. Elige" +
            " tú la carpeta de un launcher, una carpeta de instancias o una" +
            " carpeta .minecraft.",
    )

    val chooseFolder = Tr("Choose folder…", "Elegir carpeta…")

    /**
     * The three folder kinds here must match the ones nothingFound suggests.
     */
    val folderTitle = Tr(
        "Choose a launcher, instances or .minecraft folder",
        "Elige la carpeta de un launcher, de instancias o .minecraft",
    )

    /**
     * Shown for a launcher that was detected but has no importable data.
     */
    val nothingToImport = Tr(
        "Found, nothing to import",
        "Encontrado, nada que importar",
    )

    /**
     * Used for counts other than 1; the caller picks oneInstance for 1.
     */
    val countInstances = Tr("%d instances", "%d instancias")

    // Singular forms for the ones that appear as literal "1 …" labels.
    val oneInstance = Tr("1 instance", "1 instancia")

    /**
     * These singular entries carry the number as literal text and take no argument, so the caller
     * chooses them by count rather than formatting them.
     */
    val oneAccount = Tr("1 account", "1 cuenta")

    /**
     * Both languages use the same text.
     */
    val oneSkin = Tr("1 skin", "1 skin")

    val oneMod = Tr("1 mod", "1 mod")

    val oneWorld = Tr("1 world", "1 mundo")

    /**
     * Plural partner of oneAccount.
     */
    val countAccounts = Tr("%d accounts", "%d cuentas")

    /**
     * The same text in both languages.
     */
    val countSkins = Tr("%d skins", "%d skins")

    /**
     * Plural partner of oneMod; there is no zero form, so 0 reads "0 mods".
     */
    val mods = Tr("%d mods", "%d mods")

    /**
     * Plural partner of oneWorld.
     */
    val worlds = Tr("%d worlds", "%d mundos")

    /** %d megabytes (for memory figures). */
    val memory = Tr("%d MB", "%d MB")

    /** %d hours (playtime figures). */
    val playtime = Tr("%d h played", "%d h jugadas")

    /** %s → the name it was imported as. */
    val importedBefore = Tr(
        "Imported before as \"%s\"",
        "Importada antes como \"%s\"",
    )

    /**
     * States why worlds are never linked; this matches the skipLink reason used elsewhere.
     */
    val worldsHint = Tr(
        "Untick worlds you don't want to copy. Worlds are always copied," +
            " never linked: a link would let the game change the other" +
            " launcher's files.",
        "Desmarca los mundos que no quieras copiar. Los mundos siempre se" +
            " copian, nunca se enlazan: un enlace dejaría que el juego" +
            " cambiara los archivos del otro launcher.",
    )

    /**
     * This and hideWorlds label one toggle, swapped by whether the worlds list is open.
     */
    val showWorlds = Tr("Worlds…", "Mundos…")

    val hideWorlds = Tr("Hide worlds", "Ocultar mundos")

    /**
     * Heading above the useSettings and useJava choices.
     */
    val settingsTitle = Tr("Default settings", "Ajustes predeterminados")

    /** %1$s source's display name, %2$s "max 512 MB · JVM: -XX:+Use…". */
    val useSettings = Tr(
        "Use the defaults of %s: %s",
        "Usar los valores predeterminados de %s: %s",
    )

    /** %1$s source's display name, %2$s the Java version. */
    val useJava = Tr("Add the Java %s uses: %s", "Añadir el Java que usa %s: %s")

    /**
     * The promise about uploads matches the skins line of the report.
     */
    val skinsTitle = Tr(
        "Skins (added to your library, never uploaded)",
        "Skins (se añaden a tu biblioteca, nunca se suben)",
    )

    val serversTitle = Tr("Servers", "Servidores")

    /**
     * The %d is the server count from the shared folder, and the duplicate rule is the same one
     * reportServers counts.
     */
    val addServers = Tr(
        "Add the %d servers of your Minecraft folder to every imported" +
            " instance (duplicates are left out)",
        "Añadir los %d servidores de tu carpeta de Minecraft a cada instancia" +
            " importada (sin duplicados)",
    )

    /**
     * Same text as reportAccounts, but kept separate for the wizard screen.
     */
    val accountsTitle = Tr("Accounts", "Cuentas")

    /**
     * Repeats in the wizard what reportNoCredentials, reportAccountSignIn and reportAccountOffline
     * later confirm in the report.
     */
    val accountsHint = Tr(
        "Passwords and sign-in tokens are never imported. Sign in again" +
            " with Microsoft; offline profiles are not imported.",
        "Las contraseñas y los tokens de inicio de sesión nunca se importan." +
            " Vuelve a iniciar sesión con Microsoft; los perfiles sin conexión" +
            " no se importan.",
    )

    /**
     * Account state label; signedIn is the label once the user has signed in.
     */
    val signInAgain = Tr("Sign in again", "Volver a iniciar sesión")

    val signedIn = Tr("Signed in", "Sesión iniciada")

    /**
     * The wizard counterpart of reportAccountOffline.
     */
    val offlineNotImported = Tr(
        "Offline profile · not imported",
        "Perfil sin conexión · no se importa",
    )

    val notesTitle = Tr("Not migrated", "No se migra")

    /** %1$s needed, %2$s free. Disk-space bar line. */
    val space = Tr("Needs %s · %s free", "Necesita %s · %s libres")

    /**
     * Shown with the space line when the selection needs more than is free; noSpace is the message
     * for the same case once a migration has started.
     */
    val notEnoughSpace = Tr(
        "Not enough free space for this selection.",
        "No hay espacio libre suficiente para esta selección.",
    )

    /**
     * Placeholder text while sizes are still being added up for the space line.
     */
    val measuring = Tr("Measuring…", "Midiendo…")

    /**
     * This start button and notNow are the wizard's two closing choices.
     */
    val start = Tr("Start migration", "Empezar la migración")

    val notNow = Tr("Not now", "Ahora no")

    /** %1$d done, %2$d total, %3$s current instance. */
    val progressTitle = Tr("Migrating %d of %d · %s", "Migrando %d de %d · %s")

    /**
     * Shown before the first instance begins, when progressTitle has no current instance to name.
     */
    val preparing = Tr("Preparing…", "Preparando…")

    /**
     * Title of the summary after a run that was not cancelled.
     */
    val summaryDone = Tr("Migration finished", "Migración terminada")

    /**
     * Short form of reportCancelled for the summary screen.
     */
    val summaryCancelled = Tr(
        "Migration cancelled: finished instances are kept, the unfinished" +
            " one was removed.",
        "Migración cancelada: se conservan las instancias terminadas y se" +
            " quitó la que no terminó.",
    )

    /** %d instances imported. */
    val summaryImported = Tr("%d imported", "%d importadas")

    /**
     * Takes a count, like summaryImported.
     */
    val summaryFailed = Tr("%d not imported", "%d no importadas")

    /** %d files skipped. */
    val summarySkipped = Tr("%d files skipped", "%d archivos omitidos")

    /**
     * Tells the user that mod matching keeps going after the summary appears.
     */
    val summaryIdentify = Tr(
        "Mods are being matched with Modrinth and CurseForge in the" +
            " background, so they get updates and \"Change version\".",
        "Los mods se están identificando con Modrinth y CurseForge en" +
            " segundo plano para que tengan actualizaciones y \"Cambiar versión\".",
    )

    /**
     * Opens the full report, whose title is reportTitle, while reportTitleShort is used where the
     * date and time are not shown.
     */
    val viewReport = Tr("View report", "Ver informe")

    val reportTitleShort = Tr("Migration report", "Informe de migración")

    /**
     * Closes the wizard from the summary.
     */
    val done = Tr("Done", "Hecho")
}
