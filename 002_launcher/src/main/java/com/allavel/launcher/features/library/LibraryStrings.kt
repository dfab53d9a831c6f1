/*
 * Holds the English and Spanish text for the library and instance screens, with each entry built
 * as a pair in that order and shown in one language through resolve, as count does. Most entries
 * are fixed fields. count chooses between the singular and plural entry from a number, and stage
 * maps each install stage to its label. Entries with placeholders need their arguments in the
 * order the specifiers appear, and both languages keep the same specifiers in the same order, so
 * one argument list works for either language.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.game.InstallStage
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr

/** All user-facing strings of the library + instance screens, bilingual. */
object LibraryStrings {
    val title = Tr("Library", "Biblioteca")
    val instanceCountOne = Tr("1 instance", "1 instancia")
    /**
     * The plural pattern carries a %d, so it needs the count passed in, unlike the singular entry
     * above it.
     */
    val instanceCountMany = Tr("%d instances", "%d instancias")
    /**
     * Only n == 1 takes the singular entry, resolved with no argument. Every other value,
     * including 0 and negatives, takes the plural entry with n passed along, so count(0) and
     * count(5) both use the %d pattern while count(1) uses the fixed "1 instance" text.
     */
    fun count(n: Int, language: Language): String =
        if (n == 1) instanceCountOne.resolve(language) else instanceCountMany.resolve(language, n)
    val newInstance = Tr("New instance", "Nueva instancia")
    val newFolder = Tr("New folder", "Nueva carpeta")
    val searchHint = Tr("Search instances", "Buscar instancias")
    val ungrouped = Tr("Ungrouped", "Sin carpeta")

    val emptyTitle = Tr("No instances yet", "Aún no hay instancias")
    val emptyBody = Tr(
        "Create an instance to choose a Minecraft version and mod loader. Each instance keeps its own worlds, mods and settings.",
        "Crea una instancia para elegir una versión de Minecraft y un cargador de mods. Cada instancia tiene sus propios mundos, mods y ajustes.",
    )
    /**
     * The %s is filled with the search text, which is shown inside the quotes.
     */
    val noResults = Tr("No instances match \"%s\"", "Ninguna instancia coincide con \"%s\"")
    val lastPlayed = Tr("Played %s", "Jugado %s")
    val notPlayed = Tr("Not played yet", "Aún sin jugar")
    /**
     * Quotes the moveToFolder label in both languages, so rewording that entry means editing this
     * one too.
     */
    val folderEmpty = Tr("This folder is empty. Use \"Move to folder\" on an instance to add it here.",
        "Esta carpeta está vacía. Usa \"Mover a carpeta\" en una instancia para añadirla aquí.")

    // --- Card / install overlay ---
    val downloading = Tr("Downloading", "Descargando")
    /**
     * %% is a literal percent sign under String.format rules. Formatting 40 gives "40% left", but
     * unformatted text would show the doubled sign.
     */
    val percentLeft = Tr("%d%% left", "Falta un %d%%")
    /**
     * Takes one integer, shown after the plus sign.
     */
    val moreDownloads = Tr("+%d more", "+%d más")
    val cancelInstall = Tr("Cancel install", "Cancelar instalación")
    val cancelInstallTitle = Tr("Cancel this install?", "¿Cancelar esta instalación?")
    val cancelInstallBody = Tr(
        "The partly installed modpack and the files downloaded for it are removed.",
        "Se eliminan el modpack a medio instalar y los archivos descargados para él.",
    )
    val keepInstalling = Tr("Keep installing", "Seguir instalando")

    // --- Instance menu ---
    val details = Tr("Details", "Detalles")
    val moveToFolder = Tr("Move to folder", "Mover a carpeta")
    val changeIcon = Tr("Change icon", "Cambiar icono")
    val deleteTitle = Tr("Delete instance?", "¿Eliminar instancia?")
    /**
     * The %s takes the instance name and sits inside quotes in both languages.
     */
    val deleteBody = Tr(
        "\"%s\" will be moved to the trash folder inside the launcher data directory. Its worlds and mods are not erased permanently.",
        "\"%s\" se moverá a la carpeta de papelera dentro del directorio de datos del launcher. Sus mundos y mods no se borran de forma permanente.",
    )
    /**
     * Like duplicated below, this takes one name for %s, shown in quotes.
     */
    val deleted = Tr("Moved \"%s\" to the trash", "\"%s\" se movió a la papelera")
    val openTrash = Tr("Open trash", "Abrir papelera")
    val duplicated = Tr("Created \"%s\"", "Se creó \"%s\"")

    // --- Folder menu ---
    val renameInstance = Tr("Rename instance", "Renombrar instancia")
    val folderName = Tr("Folder name", "Nombre de la carpeta")
    val renameFolder = Tr("Rename folder", "Renombrar carpeta")
    val deleteFolder = Tr("Delete folder", "Eliminar carpeta")
    val deleteFolderBody = Tr(
        "Delete the folder \"%s\"? Its instances stay in your library, ungrouped.",
        "¿Eliminar la carpeta \"%s\"? Sus instancias se quedan en tu biblioteca, sin carpeta.",
    )

    // --- Icon picker ---
    val chooseIcon = Tr("Choose an icon", "Elige un icono")
    val customImage = Tr("Custom image…", "Imagen personalizada…")
    val pickPng = Tr("Choose a PNG image", "Elige una imagen PNG")

    // --- Create / change version ---
    val createTitle = Tr("Create instance", "Crear instancia")
    val changeVersionTitle = Tr("Change version", "Cambiar versión")
    val changeVersionNote = Tr(
        "Changing the version keeps worlds and files. Mods built for another version or loader may stop working.",
        "Cambiar la versión conserva los mundos y archivos. Los mods creados para otra versión o cargador pueden dejar de funcionar.",
    )

    // --- Version picker ---
    val minecraftVersion = Tr("Minecraft version", "Versión de Minecraft")
    val modLoader = Tr("Mod loader", "Cargador de mods")
    /**
     * The %s is a mod loader name. English puts it before "version" and Spanish puts it after
     * "Versión de", so only the text changes between languages, not the argument.
     */
    val loaderVersion = Tr("%s version", "Versión de %s")
    val releases = Tr("Releases", "Versiones")
    val snapshots = Tr("Snapshots", "Snapshots")
    val releaseTag = Tr("Release", "Versión")
    val snapshotTag = Tr("Snapshot", "Snapshot")
    val filterVersions = Tr("Filter versions", "Filtrar versiones")
    val folder = Tr("Folder", "Carpeta")
    val loadingVersions = Tr("Loading versions…", "Cargando versiones…")
    /**
     * The %s takes the error text and is placed after the colon.
     */
    val versionsError = Tr("Could not load versions: %s", "No se pudieron cargar las versiones: %s")
    /**
     * Takes two strings in a fixed order in both languages: the loader name first and the
     * Minecraft version second. Swapping them would produce a misleading sentence.
     */
    val loaderNoBuilds =
        Tr("%s has no builds for Minecraft %s.", "%s no tiene versiones para Minecraft %s.")
    val latest = Tr("Latest", "Última")
    val recommended = Tr("recommended", "recomendada")
    val stable = Tr("stable", "estable")
    val beta = Tr("beta", "beta")
    val noVersions = Tr("No versions match these filters.", "Ninguna versión coincide con estos filtros.")
    val apply = Tr("Apply", "Aplicar")

    // --- Instance detail ---
    val console = Tr("Console", "Consola")
    val settings = Tr("Settings", "Ajustes")
    val ready = Tr("Ready to play", "Lista para jugar")
    val notInstalled = Tr(
        "Files are downloaded the first time you press Play.",
        "Los archivos se descargan la primera vez que pulses Jugar.",
    )
    /**
     * %d needs an integral value such as the process id; passing a string to %d fails under
     * String.format.
     */
    val running = Tr("Running · PID %d", "En ejecución · PID %d")
    /**
     * Takes an integer exit code first and then a duration string. exitedClean below takes only
     * the duration, so the two entries need different argument lists.
     */
    val exited = Tr("Game closed (exit code %d) after %s", "Juego cerrado (código %d) tras %s")
    val exitedClean = Tr("Game closed after %s", "Juego cerrado tras %s")
    val crashHint = Tr(
        "Often caused by a mod. Turn off the mods you added most recently, then press Play again.",
        "Suele deberse a un mod. Desactiva los mods que añadiste por último y vuelve a pulsar Jugar.",
    )
    val showConsole = Tr("Show console", "Mostrar consola")
    val stopped = Tr("Stopped", "Detenido")
    val crashed = Tr("The game crashed", "El juego se cerró inesperadamente")
    val openCrashReport = Tr("Open crash report", "Abrir informe de error")
    val failed = Tr("Launch failed", "Error al iniciar")
    val forceStop = Tr("Stop game", "Detener juego")
    val playtime = Tr("Playtime", "Tiempo de juego")
    val created = Tr("Created", "Creada")

    // --- Install stages ---
    fun stage(stage: InstallStage): Tr = when (stage) {
        // The when has no else branch, so adding an InstallStage constant stops compilation until
        // it gets a label here. Each call builds a new pair instead of reusing a stored field.
        InstallStage.METADATA -> Tr("Fetching version information", "Obteniendo información de la versión")
        InstallStage.JAVA -> Tr("Setting up Java", "Preparando Java")
        InstallStage.LOADER -> Tr("Installing mod loader", "Instalando el cargador de mods")
        InstallStage.LIBRARIES -> Tr("Downloading libraries", "Descargando bibliotecas")
        InstallStage.ASSETS -> Tr("Downloading assets", "Descargando recursos")
        InstallStage.FINALIZING -> Tr("Finishing up", "Terminando")
    }

    // --- Console ---
    val filterAll = Tr("All", "Todo")
    val filterWarnings = Tr("Warnings", "Avisos")
    val filterErrors = Tr("Errors", "Errores")
    val follow = Tr("Follow output", "Seguir salida")
    val copyLog = Tr("Copy log", "Copiar registro")
    val openLogs = Tr("Open logs folder", "Abrir carpeta de registros")
    val noOutput = Tr("No output yet. Press Play to start the game.",
        "Aún no hay salida. Pulsa Jugar para iniciar el juego.")
    val searchLog = Tr("Search log", "Buscar en el registro")

    // --- Settings ---
    val memory = Tr("Memory", "Memoria")
    /**
     * The %s in the parentheses takes the default value text.
     */
    val useDefaults = Tr("Use launcher defaults (%s)", "Usar valores del launcher (%s)")
    /**
     * Identical in both languages: two strings joined by an en dash, filled in the order given.
     */
    val memoryRange = Tr("%s – %s", "%s – %s")
    val jvmArgs = Tr("JVM arguments", "Argumentos de la JVM")
    /**
     * Describes an empty field as meaning the default; this entry is only the hint text for that
     * field.
     */
    val jvmArgsHint = Tr("Leave empty to use the launcher default", "Déjalo vacío para usar el valor del launcher")
    val java = Tr("Java runtime", "Entorno de Java")
    val javaAuto = Tr(
        "Automatic — the launcher downloads the Java version this Minecraft version needs",
        "Automático: el launcher descarga la versión de Java que necesita esta versión de Minecraft",
    )
    val javaCustom = Tr("Custom java executable", "Ejecutable de Java personalizado")
    val javaPick = Tr("Choose a java executable", "Elige un ejecutable de Java")
    val window = Tr("Game window", "Ventana del juego")
    val windowDefault = Tr("Default size", "Tamaño predeterminado")
    val windowCustom = Tr("Custom size", "Tamaño personalizado")
    val width = Tr("Width", "Ancho")
    val height = Tr("Height", "Alto")
    val env = Tr("Environment variables", "Variables de entorno")
    /**
     * Tells the user to write one NAME=value pair per line. The Spanish version translates the
     * placeholder words, but the pattern is the same.
     */
    val envHint = Tr("One per line: NAME=value", "Una por línea: NOMBRE=valor")
    val version = Tr("Version", "Versión")
    val changeVersion = Tr("Change version", "Cambiar versión")
    val saved = Tr("Settings saved", "Ajustes guardados")
    val unsaved = Tr("You have unsaved changes", "Tienes cambios sin guardar")
}
