/*
 * Holds every piece of test-lab text shown to the user, each as a Tr built from an English and a
 * Spanish string. The entries are grouped by feature: all-or-nothing test launches,
 * clone-test-apply updates, the mod bisect search, disabling a suspect in the real instance, and
 * Minecraft version upgrades. Everything is a read-only val on a singleton object, so there is no
 * shared state and no call order to follow. Many texts carry %s or %d slots, and each Spanish text
 * keeps the same slots in the same order as its English one, so callers pass one argument list
 * that works for both languages.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.i18n.Tr

/**
 * All translatable text of the test lab, in one place.
 */
object TestLabStrings {

    // region all-or-nothing test launch

    val needsAccount = Tr(
        en = "Test launches start the game with your Microsoft account. Sign in first " +
            "(Settings › Accounts).",
        es = "Las pruebas de inicio abren el juego con tu cuenta de Microsoft. Inicia " +
            "sesión primero (Ajustes › Cuentas).",
    )

    /**
     * Takes no arguments. Both languages spell out the settings path to the sign-in method, so
     * renaming those settings screens means editing both strings here.
     */
    val needsDirectMode = Tr(
        en = "Test launches need Allavel to start the game itself, but you play through the " +
            "Minecraft Launcher (Settings › Accounts › Sign-in method).",
        es = "Las pruebas de inicio necesitan que Allavel abra el juego, pero juegas a través " +
            "del Minecraft Launcher (Ajustes › Cuentas › Método de inicio de sesión).",
    )

    /**
     * One %s slot, the thing the user must close. This text is for a running instance found before
     * a test starts; closeGameToApply covers the case after the test.
     */
    val instanceRunning = Tr(
        en = "Close %s first: it is running.",
        es = "Cierra %s primero: se está ejecutando.",
    )

    /**
     * One %s slot. The text says the test already passed and nothing was changed, so it fits the
     * moment just before applying, not the start of a test.
     */
    val closeGameToApply = Tr(
        en = "The test passed, but %s is running now. Close the game and try again; " +
            "nothing was changed.",
        es = "La prueba salió bien, pero %s se está ejecutando. Cierra el juego e " +
            "inténtalo de nuevo; no se cambió nada.",
    )

    /**
     * No slots. The text tells the user that only one test runs at a time.
     */
    val testBusy = Tr(
        en = "Another test is running. Wait for it to finish.",
        es = "Ya hay otra prueba en curso. Espera a que termine.",
    )

    /**
     * Progress label with no slots, shown while the game is being prepared.
     */
    val preparingGame = Tr(
        en = "Preparing the game",
        es = "Preparando el juego",
    )

    /**
     * Despite the name, the text shows the goal the test waits for, the main menu, not just a
     * running game.
     */
    val gameRunning = Tr(
        en = "Waiting for the main menu",
        es = "Esperando al menú principal",
    )

    /**
     * Button label with no slots; openCrashReport below is its counterpart for the crash report.
     */
    val openLog = Tr(
        en = "Open test log",
        es = "Abrir registro de la prueba",
    )

    /**
     * Button label with no slots.
     */
    val openCrashReport = Tr(
        en = "Open crash report",
        es = "Abrir informe de fallo",
    )

    /**
     * Button label with no slots.
     */
    val dismiss = Tr(
        en = "Dismiss",
        es = "Descartar",
    )

    /**
     * Button label with no slots. bisectCancel has its own wording for stopping a search.
     */
    val cancel = Tr(
        en = "Cancel",
        es = "Cancelar",
    )

    // Outcome summaries shown by the test lab.

    val crashedNoSummary = Tr(
        en = "The game closed before reaching the main menu.",
        es = "El juego se cerró antes de llegar al menú principal.",
    )

    /**
     * The slot is %s, not %d, so the time limit arrives as text the caller has already formatted.
     */
    val timedOut = Tr(
        en = "The game did not reach the main menu within %s.",
        es = "El juego no llegó al menú principal en %s.",
    )

    // endregion

    // region safe update (clone-test-apply)

    val testBeforeApplying = Tr(
        en = "Test before applying",
        es = "Probar antes de aplicar",
    )

    /**
     * No slots. It describes the copy-first flow whose steps the phase labels below name.
     */
    val testBeforeApplyingHint = Tr(
        en = "Updates a copy of the instance first and launches it to the main menu. Your " +
            "instance only changes if the copy starts. Takes a few minutes.",
        es = "Actualiza primero una copia de la instancia y la inicia hasta el menú " +
            "principal. Tu instancia solo cambia si la copia arranca. Tarda unos minutos.",
    )

    /**
     * One integer slot. For example, 4 gives "Update 4 items".
     */
    val updateAllTitle = Tr(
        en = "Update %d items",
        es = "Actualizar %d elementos",
    )

    val applyNow = Tr(
        en = "Apply now",
        es = "Aplicar ahora",
    )

    val review = Tr(
        en = "Review first",
        es = "Revisar primero",
    )

    val testAndApply = Tr(
        en = "Test and apply",
        es = "Probar y aplicar",
    )

    /**
     * An integer, then a string. For example, 3 and "Pack" give "Testing 3 updates for Pack".
     */
    val safeContentTitle = Tr(
        en = "Testing %d updates for %s",
        es = "Probando %d actualizaciones de %s",
    )

    /**
     * Three string slots, filled in order in both languages.
     */
    val safeModpackTitle = Tr(
        en = "Testing %s %s for %s",
        es = "Probando %s %s para %s",
    )

    /**
     * The four phase labels from here to phaseApplying follow the order in the region name: copy,
     * update the copy, test-launch it, then apply.
     */
    val phaseCloning = Tr(
        en = "Copying the instance",
        es = "Copiando la instancia",
    )

    val phaseUpdating = Tr(
        en = "Updating the copy",
        es = "Actualizando la copia",
    )

    val phaseTesting = Tr(
        en = "Test-launching the copy",
        es = "Iniciando la copia de prueba",
    )

    /**
     * The text itself says the test passed, so it only fits after a successful test launch.
     */
    val phaseApplying = Tr(
        en = "Test passed: applying to your instance",
        es = "Prueba superada: aplicando a tu instancia",
    )

    /**
     * A string, then an integer. For example, "Pack" and 7 give "Tested and applied the updates of
     * Pack (7 files changed)."
     */
    val appliedTested = Tr(
        en = "Tested and applied the updates of %s (%d files changed).",
        es = "Se probaron y aplicaron las actualizaciones de %s (%d archivos cambiados).",
    )

    /**
     * Heading with no slots. rejectedBody and rejectedNotice give the longer and the shorter form
     * of the same outcome.
     */
    val rejectedTitle = Tr(
        en = "The update did not pass the test",
        es = "La actualización no superó la prueba",
    )

    /**
     * One %s slot, the name of the copy's source.
     */
    val rejectedBody = Tr(
        en = "The updated copy of %s did not reach the main menu, so your instance was not " +
            "changed.",
        es = "La copia actualizada de %s no llegó al menú principal, así que tu instancia " +
            "no se cambió.",
    )

    /**
     * One %s slot. It is the shorter wording of rejectedBody.
     */
    val rejectedNotice = Tr(
        en = "The update of %s failed its test; your instance was not changed.",
        es = "La actualización de %s falló la prueba; tu instancia no se cambió.",
    )

    /**
     * The %s comes last and carries the reason the test could not run.
     */
    val notTested = Tr(
        en = "The test could not run, so nothing was changed: %s",
        es = "La prueba no se pudo ejecutar, así que no se cambió nada: %s",
    )

    /**
     * Two string slots: the first follows "in", the second holds the list of files. Spanish keeps
     * the same order.
     */
    val conflict = Tr(
        en = "The test passed, but these files changed in %s during the test, so nothing was " +
            "applied: %s",
        es = "La prueba salió bien, pero estos archivos de %s cambiaron durante la prueba, " +
            "así que no se aplicó nada: %s",
    )

    /**
     * Action label with no slots, offered after a failed test.
     */
    val findCause = Tr(
        en = "Find the mod causing it",
        es = "Buscar el mod que lo causa",
    )

    /**
     * Label with no slots.
     */
    val viewDetails = Tr(
        en = "Details",
        es = "Detalles",
    )

    // endregion

    // region mod bisect

    val bisectMenu = Tr(
        en = "Find the mod causing crashes",
        es = "Encontrar el mod que causa fallos",
    )

    /**
     * Same text as bisectMenu, but kept as a separate entry, so editing one leaves the other
     * unchanged.
     */
    val bisectTitle = Tr(
        en = "Find the mod causing crashes",
        es = "Encontrar el mod que causa fallos",
    )

    /**
     * One %s slot, the instance being copied. The text promises the user's instance is not
     * changed.
     */
    val bisectIntro = Tr(
        en = "Allavel copies %s and test-launches the copy with half of the mods at a time " +
            "until it finds the mod (or pair of mods) that crashes it. A mod and the " +
            "libraries it needs are always switched together. Your instance is not changed.",
        es = "Allavel copia %s e inicia la copia con la mitad de los mods cada vez hasta " +
            "encontrar el mod (o la pareja de mods) que la hace fallar. Un mod y las " +
            "librerías que necesita siempre se activan juntos. Tu instancia no se cambia.",
    )

    /**
     * Three integer slots in order: enabled mods, groups, estimated test launches. For example,
     * 40, 25 and 6 give "40 enabled mods in 25 groups · about 6 test launches".
     */
    val bisectCounts = Tr(
        en = "%d enabled mods in %d groups · about %d test launches",
        es = "%d mods activados en %d grupos · unas %d pruebas de inicio",
    )

    /**
     * No slots. Shown when there is nothing to search.
     */
    val bisectNoMods = Tr(
        en = "This instance has no enabled mods to test.",
        es = "Esta instancia no tiene mods activados para probar.",
    )

    /**
     * Button label with no slots.
     */
    val bisectStart = Tr(
        en = "Start",
        es = "Empezar",
    )

    /**
     * Progress label with no slots.
     */
    val bisectReading = Tr(
        en = "Reading the mods…",
        es = "Leyendo los mods…",
    )

    /**
     * Two integers, the current step and the approximate total. For example, 3 and 7 give "Step 3
     * of ~7".
     */
    val bisectStep = Tr(
        en = "Step %d of ~%d",
        es = "Paso %d de ~%d",
    )

    /**
     * The %s takes a time span that the caller has already formatted.
     */
    val bisectEta = Tr(
        en = "About %s left",
        es = "Quedan unos %s",
    )

    // Phases of the search.

    val bisectPhaseReproduce = Tr(
        en = "Checking that the crash happens with every mod",
        es = "Comprobando que el fallo ocurre con todos los mods",
    )

    /**
     * Phase label with no slots. Its outcome pairs with notModRelated.
     */
    val bisectPhaseNoMods = Tr(
        en = "Checking the game without any mods",
        es = "Comprobando el juego sin ningún mod",
    )

    /**
     * One integer, the number of mods in the half being tested.
     */
    val bisectPhaseHalving = Tr(
        en = "Testing %d of the mods",
        es = "Probando %d de los mods",
    )

    /**
     * One integer, the number of mods still in the pair search.
     */
    val bisectPhasePair = Tr(
        en = "Two mods crash together: narrowing down the pair (%d mods)",
        es = "Dos mods fallan juntos: buscando la pareja (%d mods)",
    )

    /**
     * Phase label with no slots. The confidence notices below describe what this check showed.
     */
    val bisectPhaseVerify = Tr(
        en = "Checking the game without the suspect",
        es = "Comprobando el juego sin el sospechoso",
    )

    /**
     * One %s slot, the instance being searched.
     */
    val bisectRunning = Tr(
        en = "Finding the mod causing crashes in %s",
        es = "Buscando el mod que hace fallar %s",
    )

    /**
     * Three result texts by size: one mod here, two in bisectFoundPair, any number as a joined
     * list in bisectFoundGroup.
     */
    val bisectFoundOne = Tr(
        en = "Found it: %s",
        es = "Encontrado: %s",
    )

    /**
     * Two %s slots, one for each mod of the pair.
     */
    val bisectFoundPair = Tr(
        en = "Found a pair that crashes together: %s and %s",
        es = "Encontrada una pareja que falla junta: %s y %s",
    )

    /**
     * One %s slot that takes the whole list as a single string.
     */
    val bisectFoundGroup = Tr(
        en = "These mods crash together: %s",
        es = "Estos mods fallan juntos: %s",
    )

    /**
     * One %s slot for the libraries that come with the found mod.
     */
    val bisectLibraries = Tr(
        en = "Libraries it brings: %s",
        es = "Librerías que usa: %s",
    )

    // Confidence notices.

    val confidenceHigh = Tr(
        en = "High confidence: without it the game reached the main menu.",
        es = "Confianza alta: sin él el juego llegó al menú principal.",
    )

    /**
     * No slots. It is the pair version of confidenceHigh and lists the three checks that passed.
     */
    val confidenceHighPair = Tr(
        en = "High confidence: the two load fine on their own, crash together, and the game " +
            "reached the main menu without them.",
        es = "Confianza alta: por separado cargan bien, juntos fallan, y sin ellos el juego " +
            "llegó al menú principal.",
    )

    /**
     * One %s slot, the shared library the text points to.
     */
    val confidenceLibrary = Tr(
        en = "Medium confidence: the game still crashed without it, but not without every " +
            "mod that uses %s. A shared library may be the cause.",
        es = "Confianza media: el juego seguía fallando sin él, pero no sin todos los mods " +
            "que usan %s. La causa puede ser una librería compartida.",
    )

    /**
     * No slots. Used when removing the suspect did not stop the crash.
     */
    val confidenceLow = Tr(
        en = "Low confidence: the game still crashed without it, so there may be more than " +
            "one cause.",
        es = "Confianza baja: el juego seguía fallando sin él, así que puede haber más de " +
            "una causa.",
    )

    /**
     * No slots. It can stand next to any confidence notice.
     */
    val timeoutsNote = Tr(
        en = "Some tests timed out instead of crashing; a slow computer can cause that.",
        es = "Algunas pruebas agotaron el tiempo en lugar de fallar; un ordenador lento " +
            "puede causarlo.",
    )

    /**
     * No slots. It covers the case where the first full-mod check reached the main menu.
     */
    val notReproduced = Tr(
        en = "The copy reached the main menu with every mod enabled, so there was nothing " +
            "to find. The crash may need a world, a server or an action in game.",
        es = "La copia llegó al menú principal con todos los mods activados, así que no " +
            "había nada que buscar. El fallo puede necesitar un mundo, un servidor o una " +
            "acción en el juego.",
    )

    /**
     * No slots. It covers the case where the no-mod check crashed too.
     */
    val notModRelated = Tr(
        en = "The game also crashes with every mod disabled, so the cause is not a mod: " +
            "check the Minecraft/loader version, Java and the config files.",
        es = "El juego también falla con todos los mods desactivados, así que la causa no " +
            "es un mod: revisa la versión de Minecraft/loader, Java y los archivos de " +
            "configuración.",
    )

    /**
     * A string, then an integer. For example, "Pack" and 9 give "Crash search for Pack finished
     * after 9 tests."
     */
    val bisectDone = Tr(
        en = "Crash search for %s finished after %d tests.",
        es = "Búsqueda del fallo en %s terminada tras %d pruebas.",
    )

    /**
     * The order here is reversed from bisectDone: integer first, then the time span as text.
     */
    val tookTime = Tr(
        en = "%d tests in %s",
        es = "%d pruebas en %s",
    )

    // endregion

    // region disable the suspect in the real instance

    val disableInReal = Tr(
        en = "Disable in the real instance",
        es = "Desactivar en la instancia real",
    )

    /**
     * Two string slots, the suspect and then the instance. Spanish keeps the same order even
     * though it changes the wording.
     */
    val disabledInReal = Tr(
        en = "Disabled %s in %s.",
        es = "%s desactivado en %s.",
    )

    /**
     * Action label with no slots.
     */
    val lookForUpdate = Tr(
        en = "Look for an update",
        es = "Buscar una actualización",
    )

    /**
     * One %s slot, the item that has no update.
     */
    val noUpdateFound = Tr(
        en = "No update found for %s.",
        es = "No se encontró una actualización de %s.",
    )

    /**
     * Two string slots, filled in order.
     */
    val updateFound = Tr(
        en = "Update available: %s %s",
        es = "Actualización disponible: %s %s",
    )

    /**
     * Button label with no slots.
     */
    val applyUpdate = Tr(
        en = "Update",
        es = "Actualizar",
    )




    /**
     * The text is a command with no slots.
     */
    val updateApplied = Tr(
        en = "Apply the updates",
        es = "Aplicar las actualizaciones",
    )

    /**
     * Button label with no slots. Its Spanish text differs from the plain back entry at the end.
     */
    val bisectBack = Tr(
        en = "Back",
        es = "Volver",
    )

    /**
     * Button label with no slots.
     */
    val bisectCancel = Tr(
        en = "Stop the search",
        es = "Detener la búsqueda",
    )

    /**
     * Button label with no slots.
     */
    val runAgain = Tr(
        en = "Run again",
        es = "Volver a ejecutar",
    )

    // endregion

    // region version upgrade

    val upgradeMenu = Tr(
        en = "Upgrade Minecraft version…",
        es = "Cambiar versión de Minecraft…",
    )

    /**
     * Same text as upgradeMenu except for the trailing ellipsis.
     */
    val upgradeTitle = Tr(
        en = "Upgrade Minecraft version",
        es = "Cambiar versión de Minecraft",
    )

    /**
     * One %s slot, the source instance, which the text says stays unchanged.
     */
    val upgradeIntro = Tr(
        en = "Creates a new instance on a newer Minecraft version with the versions of your " +
            "mods, resource packs and shaders for it. %s stays as it is.",
        es = "Crea una instancia nueva en una versión más reciente de Minecraft con las " +
            "versiones de tus mods, paquetes de recursos y shaders para ella. %s se queda " +
            "como está.",
    )

    /**
     * Field label with no slots.
     */
    val targetVersion = Tr(
        en = "Target version",
        es = "Versión de destino",
    )

    /**
     * One %s slot, the current version.
     */
    val noNewerVersions = Tr(
        en = "There is no newer Minecraft release than %s.",
        es = "No hay ninguna versión de Minecraft más reciente que %s.",
    )

    /**
     * Three string slots, filled in order in both languages.
     */
    val loaderFor = Tr(
        en = "%s %s for Minecraft %s",
        es = "%s %s para Minecraft %s",
    )

    /**
     * Two string slots: the loader first, then the Minecraft version.
     */
    val noLoaderFor = Tr(
        en = "%s has no build for Minecraft %s yet.",
        es = "%s aún no tiene versión para Minecraft %s.",
    )

    /**
     * Button label with no slots.
     */
    val checkContent = Tr(
        en = "Check content",
        es = "Comprobar contenido",
    )

    /**
     * Two integers, the item being checked and the total. For example, 2 and 10 give "Checking 2
     * of 10…".
     */
    val checking = Tr(
        en = "Checking %d of %d…",
        es = "Comprobando %d de %d…",
    )

    /** One of these per content kind, with the target version. */
    val summaryMods = Tr(
        en = "%d of %d mods have a version for %s",
        es = "%d de %d mods tienen versión para %s",
    )

    /**
     * Same slots and order as summaryMods: found, total, then target version.
     */
    val summaryPacks = Tr(
        en = "%d of %d resource packs have a version for %s",
        es = "%d de %d paquetes de recursos tienen versión para %s",
    )

    /**
     * Same slots and order as summaryMods.
     */
    val summaryShaders = Tr(
        en = "%d of %d shader packs have a version for %s",
        es = "%d de %d shaders tienen versión para %s",
    )

    /**
     * No slots. Shown when all three content kinds are empty.
     */
    val nothingToCheck = Tr(
        en = "This instance has no mods, resource packs or shaders.",
        es = "Esta instancia no tiene mods, paquetes de recursos ni shaders.",
    )

    /**
     * One %s slot, the target version.
     */
    val missingTitle = Tr(
        en = "Without a version for %s",
        es = "Sin versión para %s",
    )

    /**
     * Reason text with no slots.
     */
    val reasonNoVersion = Tr(
        en = "no version for this Minecraft version",
        es = "sin versión para esta versión de Minecraft",
    )

    /**
     * Reason text with no slots.
     */
    val reasonUnknown = Tr(
        en = "not from Modrinth or CurseForge",
        es = "no viene de Modrinth ni de CurseForge",
    )

    /**
     * One %s slot for the failure message.
     */
    val reasonFailed = Tr(
        en = "check failed: %s",
        es = "la comprobación falló: %s",
    )

    /** What becomes of the mods without a version. */
    val keepDisabled = Tr(
        en = "Keep them, disabled",
        es = "Conservarlos, desactivados",
    )

    /**
     * The other choice next to keepDisabled.
     */
    val leaveOut = Tr(
        en = "Leave them out",
        es = "No incluirlos",
    )

    val newName = Tr(
        en = "Name of the new instance",
        es = "Nombre de la instancia nueva",
    )

    /**
     * Identical in both languages. For example, "Pack" and "new" give "Pack (new)".
     */
    val nameSuffix = Tr(
        en = "%s (%s)",
        es = "%s (%s)",
    )

    /**
     * Checkbox label with no slots. worldsWarning explains the risk of choosing it.
     */
    val copyWorlds = Tr(
        en = "Copy my worlds",
        es = "Copiar mis mundos",
    )

    /**
     * No slots. The text warns that world upgrades only go one way.
     */
    val worldsWarning = Tr(
        en = "Back up your worlds first. Opening a world in a newer version upgrades it, and " +
            "an upgraded world cannot be opened in the old version again. Mods that are " +
            "missing in the new version also remove their blocks and items from the world.",
        es = "Haz primero una copia de seguridad de tus mundos. Abrir un mundo en una " +
            "versión más nueva lo actualiza, y un mundo actualizado ya no se puede abrir en " +
            "la versión anterior. Los mods que faltan en la nueva versión también eliminan " +
            "sus bloques y objetos del mundo.",
    )

    /**
     * One %s slot, the new instance name.
     */
    val createUpgraded = Tr(
        en = "Create %s",
        es = "Crear %s",
    )

    /**
     * One %s slot, the new instance name.
     */
    val creating = Tr(
        en = "Creating %s",
        es = "Creando %s",
    )

    /**
     * Stage label with no slots. The four stage labels read in this order: create, copy, resolve,
     * download.
     */
    val stageCreating = Tr(
        en = "Creating the instance",
        es = "Creando la instancia",
    )

    val stageCopying = Tr(
        en = "Copying settings and configs",
        es = "Copiando ajustes y configuraciones",
    )

    val stageResolving = Tr(
        en = "Choosing versions and dependencies",
        es = "Eligiendo versiones y dependencias",
    )

    val stageDownloading = Tr(
        en = "Downloading",
        es = "Descargando",
    )

    /**
     * A string, then three integers: installed, kept disabled, left out. For example, "Pack", 12,
     * 2 and 1 give "Created Pack: 12 installed, 2 kept disabled, 1 left out."
     */
    val created = Tr(
        en = "Created %s: %d installed, %d kept disabled, %d left out.",
        es = "Se creó %s: %d instalados, %d conservados desactivados, %d no incluidos.",
    )

    /** Required dependencies without a version in the target release. */
    val missingDeps = Tr(
        en = "Required dependencies without a version: %s",
        es = "Dependencias obligatorias sin versión: %s",
    )

    /** CurseForge files withheld from automatic download, handled like the missing ones. */
    val blockedFiles = Tr(
        en = "Only downloadable from the CurseForge website (handled like missing ones): %s",
        es = "Solo se pueden descargar desde la web de CurseForge (tratados como los que " +
            "faltan): %s",
    )

    /**
     * Button label with no slots.
     */
    val testLaunchNew = Tr(
        en = "Test launch",
        es = "Probar inicio",
    )

    /**
     * Button label with no slots.
     */
    val openInstance = Tr(
        en = "Open instance",
        es = "Abrir instancia",
    )

    /**
     * No slots. Its result pairs with testFailed.
     */
    val testPassed = Tr(
        en = "The new instance reached the main menu.",
        es = "La instancia nueva llegó al menú principal.",
    )

    /**
     * No slots.
     */
    val testFailed = Tr(
        en = "The new instance did not reach the main menu.",
        es = "La instancia nueva no llegó al menú principal.",
    )

    /**
     * Button label with no slots.
     */
    val back = Tr(
        en = "Back",
        es = "Atrás",
    )

    // endregion
}
