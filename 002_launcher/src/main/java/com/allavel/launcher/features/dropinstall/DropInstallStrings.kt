/*
 * Holds the user-facing texts for installing dropped files, each a Tr built from an English string
 * followed by a Spanish string, grouped by where the flow shows them: overlay, sheet, item states,
 * notes, warnings, progress and rejection reasons. The functions kind and reason map DropKind and
 * DropRejection values to these texts, and reasonTakesDetail tells a caller whether the chosen
 * reason text expects an argument. Many texts hold %s or %d placeholders, so what a caller passes
 * must match them in count, kind and order, and both languages keep the same placeholders in the
 * same order.
 */
package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.i18n.Tr

/** User-facing strings for installing dropped files. */
object DropInstallStrings {

    // Kind names.
    val kindMod = Tr("Mod", "Mod")
    val kindPlugin = Tr("Plugin", "Plugin")
    val kindShader = Tr("Shader pack", "Paquete de shaders")
    val kindResourcePack = Tr("Resource pack", "Paquete de recursos")
    val kindDataPack = Tr("Data pack", "Paquete de datos")
    val kindWorld = Tr("World", "Mundo")
    val kindModpack = Tr("Modpack", "Modpack")

    /**
     * Returns one of the kind texts above for each DropKind. The when has no else branch, so a new
     * DropKind value fails to compile until it is mapped here. The kind vals stay public, so
     * callers can also reach them directly.
     */
    fun kind(k: DropKind): Tr = when (k) {
        DropKind.MOD -> kindMod
        DropKind.PLUGIN -> kindPlugin
        DropKind.SHADER_PACK -> kindShader
        DropKind.RESOURCE_PACK -> kindResourcePack
        DropKind.DATA_PACK -> kindDataPack
        DropKind.WORLD -> kindWorld
        DropKind.MODPACK -> kindModpack
    }

    // Entry points.
    val overlayInto = Tr("Drop to install into %s", "Suelta para instalar en %s")
    /**
     * Takes one %s, as overlayInto does. The two share the same Spanish wording, so only the
     * English text tells them apart.
     */
    val overlayOn = Tr("Drop to install on %s", "Suelta para instalar en %s")
    val overlayAnywhere = Tr("Drop to install", "Suelta para instalar")
    val overlayHint = Tr(
        "You choose what to install before anything is copied.",
        "Eliges qué instalar antes de que se copie nada.",
    )
    /**
     * The %d expects a whole number, the count of items that can't be installed, not a name.
     */
    val overlayRejected = Tr("%d can't be installed", "%d no se pueden instalar")
    val addFiles = Tr("Add files…", "Añadir archivos…")
    val chooseFiles = Tr("Choose mods, packs or worlds to install",
        "Elige mods, paquetes o mundos para instalar")

    // Sheet chrome.
    val title = Tr("Install dropped files", "Instalar los archivos soltados")
    val installInto = Tr("Install into", "Instalar en")
    val checking = Tr("Checking the files…", "Comprobando los archivos…")
    /**
     * Takes the count of items to install as its %d; importModpack, installed and duplicate below
     * take no argument.
     */
    val install = Tr("Install %d", "Instalar %d")
    val importModpack = Tr("Import modpack", "Importar modpack")
    val installed = Tr("Installed", "Instalado")
    val duplicate = Tr("Dropped twice", "Soltado dos veces")

    // Per-item states.
    val notInstallable = Tr("Not installed", "No se instala")
    val localFile = Tr("Local file: not found on Modrinth or CurseForge",
        "Archivo local: no está en Modrinth ni en CurseForge")
    /**
     * Takes two %s arguments used in the same order in both languages, so one argument order works
     * for either language.
     */
    val foundOn = Tr("%s on %s", "%s en %s")
    val alsoInstalls = Tr("Also installs: %s", "También instala: %s")
    val modpackNote = Tr("Opens the modpack import, which creates a new instance.",
        "Abre la importación de modpacks, que crea una instancia nueva.")
    val warningsHint = Tr("Tick it to install anyway.", "Márcalo para instalarlo de todos modos.")
    /**
     * One %s; irisFailed below also takes one %s, filled with the failure text.
     */
    val irisOffer = Tr("Also install %s from Modrinth so shader packs work",
        "Instalar también %s desde Modrinth para que funcionen los shaders")
    val irisFailed = Tr("Couldn't look up Iris: %s", "No se pudo buscar Iris: %s")

    // Result notes.
    val lookupFailed = Tr(
        "Couldn't reach Modrinth, so the files are installed as local files without dependencies: %s",
        "No se pudo conectar con Modrinth, así que los archivos se instalan como archivos locales sin dependencias: %s",
    )
    val noInstances = Tr(
        "No instances yet. Create one in the Library, then drop the files again.",
        "Aún no hay instancias. Crea una en la Biblioteca y vuelve a soltar los archivos.",
    )
    val nothingToInstall = Tr("Nothing here can be installed.", "Aquí no hay nada que se pueda instalar.")

    // Installer notes.
    val needsIris = Tr("Shader packs need Iris or OptiFine, and this %s instance has neither.",
        "Los shaders necesitan Iris u OptiFine, y esta instancia de %s no tiene ninguno.")
    /**
     * Takes the same single %s as needsIris; the two differ only in which shader mods they name.
     */
    val needsShaderLoader = Tr(
        "Shader packs need a shader mod (Iris, Oculus or OptiFine), and this %s instance has none.",
        "Los shaders necesitan un mod de shaders (Iris, Oculus u OptiFine), y esta instancia de %s no tiene ninguno.",
    )
    /**
     * First %s is the existing world's name, second the new one. For example, "Survival" and
     * "Survival 2" give "A world named Survival already exists; this one is added as Survival 2."
     */
    val worldRenamed = Tr("A world named %s already exists; this one is added as %s.",
        "Ya existe un mundo llamado %s; este se añade como %s.")
    /**
     * Same two-argument shape as worldRenamed: the name already taken first, then the name the
     * file is saved under.
     */
    val renamed = Tr("Another file named %s is there; this one is saved as %s.",
        "Ya hay otro archivo llamado %s; este se guarda como %s.")
    val alsoDataPack = Tr("Also contains data pack files; it is installed as a resource pack.",
        "También contiene archivos de paquete de datos; se instala como paquete de recursos.")
    val replaces = Tr("Replaces %s (moved to the trash).", "Reemplaza %s (se mueve a la papelera).")
    /**
     * Three %s arguments in a fixed order. Passing A, B and C gives "Needs A, which has no version
     * for Minecraft B with C", and the Spanish text places them in the same order.
     */
    val missingDependency = Tr("Needs %s, which has no version for Minecraft %s with %s.",
        "Necesita %s, que no tiene versión para Minecraft %s con %s.")

    // Warnings.
    val noLoader = Tr("%s has no mod loader, so mods do not load in it.",
        "%s no tiene loader de mods, así que los mods no se cargan.")
    /**
     * Takes no argument; the file names it lists are fixed text in both languages.
     */
    val noMetadata = Tr(
        "No mod information inside (no fabric.mod.json, mods.toml or mcmod.info); it may not be a mod.",
        "No contiene información de mod (ni fabric.mod.json, ni mods.toml, ni mcmod.info); puede que no sea un mod.",
    )
    /**
     * First %s is what the file was made for, second what the instance uses; wrongMinecraft below
     * follows the same order.
     */
    val wrongLoader = Tr("Made for %s; this instance uses %s.",
        "Hecho para %s; esta instancia usa %s.")
    val wrongMinecraft = Tr("Made for Minecraft %s; this instance is %s.",
        "Hecho para Minecraft %s; esta instancia es %s.")
    val clientOnly = Tr("A client-only mod: servers don't load it or crash on it.",
        "Un mod solo de cliente: los servidores no lo cargan o fallan con él.")
    /**
     * Two %s arguments: the plugin's platform first, then the server that may not load it.
     */
    val wrongPluginPlatform = Tr("A %s plugin; %s may not load it.",
        "Un plugin de %s; puede que %s no lo cargue.")

    // Progress and results.
    val installingInto = Tr("Installing %d files into %s", "Instalando %d archivos en %s")
    val copying = Tr("Copying %s", "Copiando %s")
    /**
     * Takes a %d count. With installedFiles it mixes %d and %s, so a caller must pass an integer
     * where %d stands and text where %s stands.
     */
    val downloadingDeps = Tr("Downloading %d dependencies", "Descargando %d dependencias")
    val installedFiles = Tr("Installed %d files into %s", "Se instalaron %d archivos en %s")
    /**
     * Arguments run %d, %s, %d. For example, 3, "Test" and 2 give "Installed 3 files into Test
     * with 2 dependencies".
     */
    val installedWithDeps = Tr(
        "Installed %d files into %s with %d dependencies",
        "Se instalaron %d archivos en %s con %d dependencias",
    )
    /**
     * Takes a count, the instance name, then the failed items as one string. allFailed below takes
     * two %s arguments instead.
     */
    val someFailed = Tr("Installed %d files into %s; these failed: %s",
        "Se instalaron %d archivos en %s; fallaron estos: %s")
    val allFailed = Tr("Couldn't install %s: %s", "No se pudo instalar %s: %s")

    // Install-time problems.
    val changedSinceDrop = Tr("%s changed after it was dropped; drop it again.",
        "%s cambió después de soltarlo; suéltalo de nuevo.")
    /**
     * One %s filled with the dropped item's name; changedSinceDrop above has the same
     * single-argument shape.
     */
    val noLevelDat = Tr("%s has no level.dat, so it is not a world.",
        "%s no tiene level.dat, así que no es un mundo.")

    /** Reason text. Takes no argument except the path-traversal case, which
     *  names the offending entry. */
    fun reason(r: DropRejection): Tr = when (r) {
        // The when has no else branch, so every DropRejection value must be listed, and a new one
        // fails to compile until it gets a text. The returned texts are private vals declared
        // further down, and they are set when the object is first used, before any call can reach
        // this function.
        DropRejection.EXECUTABLE -> executable
        DropRejection.DISGUISED_PROGRAM -> disguisedProgram
        DropRejection.DISGUISED_SCRIPT -> disguisedScript
        DropRejection.NOT_AN_ARCHIVE -> notAnArchive
        DropRejection.PATH_TRAVERSAL -> traversal
        DropRejection.ZIP_BOMB -> zipBomb
        DropRejection.TOO_MANY_ENTRIES -> tooManyEntries
        DropRejection.LINK -> link
        DropRejection.TOO_LARGE -> tooLarge
        DropRejection.PLUGIN_ON_INSTANCE -> pluginOnInstance
        DropRejection.NESTED_PACK -> nestedPack
        DropRejection.ZIP_OF_JARS -> zipOfJars
        DropRejection.BEDROCK -> bedrock
        DropRejection.IMAGE -> image
        DropRejection.UNKNOWN_ARCHIVE -> unknownArchive
        DropRejection.UNKNOWN_FOLDER -> unknownFolder
        DropRejection.UNSUPPORTED_TYPE -> unsupported
        DropRejection.BAD_NAME -> badName
        DropRejection.NO_WORLD -> noWorld
        DropRejection.ONE_MODPACK -> oneModpack
        DropRejection.NOT_FOR_SERVER -> notForServer
        DropRejection.UNREADABLE -> unreadable
    }

    /** Whether this reason needs an entry name passed to it. */
    fun reasonTakesDetail(r: DropRejection): Boolean = r == DropRejection.PATH_TRAVERSAL

    // Rejection reasons.
    private val executable = Tr(
        "Programs and scripts are never installed.",
        "Nunca se instalan programas ni scripts.",
    )
    private val disguisedProgram = Tr(
        "This is a program renamed to look like a mod or pack. It was not installed.",
        "Es un programa renombrado para parecer un mod o un paquete. No se instaló.",
    )
    private val disguisedScript = Tr(
        "This is a script or text file renamed to look like a mod or pack. It was not installed.",
        "Es un script o archivo de texto renombrado para parecer un mod o un paquete. No se instaló.",
    )
    private val notAnArchive = Tr(
        "Not a valid zip or jar file (damaged or incomplete download).",
        "No es un zip ni un jar válido (descarga dañada o incompleta).",
    )
    /**
     * This is the only rejection text with a placeholder, and reasonTakesDetail returns true for
     * PATH_TRAVERSAL alone. Adding a %s to any other reason text also needs that function changed,
     * or callers would pass it no argument.
     */
    private val traversal = Tr(
        "Unsafe archive: the entry %s would be written outside its folder.",
        "Archivo inseguro: la entrada %s se escribiría fuera de su carpeta.",
    )
    private val zipBomb = Tr(
        "Unsafe archive: it unpacks to far more data than it holds (a zip bomb).",
        "Archivo inseguro: se descomprime en muchos más datos de los que contiene (una bomba zip).",
    )
    /**
     * Used for both archives and folders, so the wording names both.
     */
    private val tooManyEntries = Tr(
        "Too many files in this archive or folder.",
        "Demasiados archivos en este archivo comprimido o carpeta.",
    )
    private val link = Tr(
        "Contains a link to another location; links are not installed.",
        "Contiene un enlace a otra ubicación; los enlaces no se instalan.",
    )
    /**
     * The 16 GB figure is fixed text in both languages, and nothing here ties it to the size check
     * that yields TOO_LARGE, so the two must be changed together.
     */
    private val tooLarge = Tr(
        "Too large to install (over 16 GB).",
        "Demasiado grande para instalar (más de 16 GB).",
    )
    /**
     * Sends the user elsewhere rather than naming a fault. notForServer below covers the reverse
     * case, a file dropped on a server that can't use it.
     */
    private val pluginOnInstance = Tr(
        "A server plugin (plugin.yml). Drop it on a Paper or Spigot server's page in Hosting.",
        "Un plugin de servidor (plugin.yml). Suéltalo en la página de un servidor Paper o Spigot en Hosting.",
    )
    /**
     * Covers a pack placed one folder too deep inside the zip. zipOfJars below covers a zip that
     * holds mod jars instead.
     */
    private val nestedPack = Tr(
        "The pack sits inside a folder in the zip, so the game can't read it. Zip the pack's own files instead.",
        "El paquete está dentro de una carpeta del zip, así que el juego no puede leerlo. Comprime directamente los archivos del paquete.",
    )
    private val zipOfJars = Tr(
        "A zip of mods. Extract it, then drop the .jar files or the folder.",
        "Un zip de mods. Extráelo y suelta los archivos .jar o la carpeta.",
    )
    private val bedrock = Tr(
        "A Bedrock Edition file. This launcher runs Java Edition.",
        "Un archivo de Bedrock Edition. Este launcher ejecuta Java Edition.",
    )
    /**
     * Points the user to another page. Like bedrock above, it rejects a file that this flow does
     * not install.
     */
    private val image = Tr("An image. Skins go on the Skins page.",
        "Una imagen. Las skins van en la página de Skins.")
    private val unknownArchive = Tr(
        "Not a mod, resource pack, shader pack, data pack, world or modpack.",
        "No es un mod, paquete de recursos, paquete de shaders, paquete de datos, mundo ni modpack.",
    )
    /**
     * Used for folders. unknownArchive above is the matching text for archives that fit none of
     * the kinds.
     */
    private val unknownFolder = Tr("This folder has no pack, world or .jar files.",
        "Esta carpeta no tiene ningún paquete, mundo ni archivos .jar.")
    private val unsupported = Tr("This type of file can't be installed.",
        "Este tipo de archivo no se puede instalar.")
    private val badName = Tr(
        "The file name isn't allowed (a reserved name or forbidden characters).",
        "El nombre del archivo no está permitido (un nombre reservado o caracteres prohibidos).",
    )
    /**
     * Tells the user how to create the world that a data pack needs.
     */
    private val noWorld = Tr(
        "Data packs go into a world, and this instance has none yet. Play once to create one.",
        "Los paquetes de datos van dentro de un mundo, y esta instancia aún no tiene ninguno. Juega una vez para crear uno.",
    )
    /**
     * Only one modpack per drop gets this text. The message asks the user to drop the others again
     * after it.
     */
    private val oneModpack = Tr(
        "One modpack at a time: drop the others after this one.",
        "Un modpack cada vez: suelta los demás después de este.",
    )
    private val notForServer = Tr(
        "This server can't use it: plugin servers take plugins, modded servers take mods.",
        "Este servidor no puede usarlo: los servidores de plugins usan plugins y los servidores con mods usan mods.",
    )
    /**
     * The most general rejection here, with no argument, like every reason text except traversal.
     */
    private val unreadable = Tr("The file can't be read.", "No se puede leer el archivo.")
}
