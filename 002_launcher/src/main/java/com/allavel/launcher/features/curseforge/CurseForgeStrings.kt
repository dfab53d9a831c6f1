/*
 * Collects the user-facing texts for CurseForge search, project details, modpack import and the
 * manual-download flow as read-only values of one singleton object. Each entry is built from an
 * English text followed by its Spanish counterpart. Most entries are plain constants, and the only
 * logic is sortTitle, which maps each CfSort value to its label. Texts with %s or %d placeholders
 * keep their arguments in the same order in both languages, so whatever fills them must pass the
 * values in that order.
 */
package com.allavel.launcher.features.curseforge

import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.i18n.Tr

/**
 * Several single-line entries below, such as manifestTooLarge and hashMismatch, run past the usual
 * line-length limit, and this annotation silences that lint rule for the whole object instead of
 * wrapping them.
 */
@Suppress("MaxLineLength")
object CurseForgeStrings {
    /**
     * Proper names stay identical in both slots because they are not translated.
     */
    val modrinth = Tr("Modrinth", "Modrinth")
    val curseforge = Tr("CurseForge", "CurseForge")
    val source = Tr("Source", "Fuente")

    val subtitle =
        Tr(
            "Mods, modpacks, resource packs and shaders from CurseForge",
            "Mods, modpacks, paquetes de recursos y shaders de CurseForge",
        )
    val searchHint = Tr("Search CurseForge…", "Buscar en CurseForge…")

    /**
     * Long texts are split with + only to keep source lines short. The trailing space before each
     * + separates the words once they are joined, so dropping it would run two words together.
     */
    val unavailableBody =
        Tr(
            "The Allavel server doesn't have a CurseForge API key yet, so " +
                "CurseForge can't be searched. Modrinth works as usual.",
            "El servidor de Allavel aún no tiene una clave de la API de CurseForge, " +
                "así que no se puede buscar en CurseForge. Modrinth funciona como siempre.",
        )
    val useModrinth = Tr("Use Modrinth", "Usar Modrinth")

    val sortPopularity = Tr("Popularity", "Popularidad")
    val sortDownloads = Tr("Downloads", "Descargas")
    val sortUpdated = Tr("Recently updated", "Actualizados recientemente")
    val sortNewest = Tr("Newest", "Más recientes")
    val sortName = Tr("Name", "Nombre")

    /**
     * The when has no else branch and is used as an expression, so Kotlin requires it to cover
     * every CfSort value. Adding a value to CfSort stops compilation here until it gets its own
     * label.
     */
    fun sortTitle(sort: CfSort): Tr =
        when (sort) {
            CfSort.POPULARITY -> sortPopularity
            CfSort.DOWNLOADS -> sortDownloads
            CfSort.UPDATED -> sortUpdated
            CfSort.NEWEST -> sortNewest
            CfSort.NAME -> sortName
        }

    val anyLoader = Tr("Any loader", "Cualquier loader")
    val category = Tr("Category", "Categoría")
    val anyCategory = Tr("Any category", "Cualquier categoría")
    /**
     * The cap is written into each text rather than passed as a placeholder, with each language's
     * own thousands separator (a comma in English, a dot in Spanish). A change to the number has
     * to be made in both strings.
     */
    val resultsCapped =
        Tr(
            "CurseForge shows at most the first 10,000 results. Refine the " +
                "search to see more.",
            "CurseForge muestra como máximo los primeros 10.000 resultados. " +
                "Afina la búsqueda para ver más.",
        )

    val distributionDisabledTitle =
        Tr(
            "Download only on CurseForge",
            "Descarga solo en CurseForge",
        )
    /**
     * Both languages use a single %s, which the wording places where the blocked item is named, so
     * exactly one argument is expected.
     */
    val distributionDisabledBody =
        Tr(
            "The author of %s doesn't allow launchers to download it. " +
                "Get it from the CurseForge website instead.",
            "El autor de %s no permite que los launchers lo descarguen. " +
                "Descárgalo desde la web de CurseForge.",
        )
    val fileDistributionDisabled = Tr("Not downloadable by launchers", "No descargable desde launchers")
    val openOnCurseForge = Tr("Open on CurseForge", "Abrir en CurseForge")
    val blockedFiles =
        Tr(
            "These files can't be downloaded by the launcher because their " +
                "authors disabled third-party downloads:",
            "Estos archivos no se pueden descargar desde el launcher porque sus " +
                "autores desactivaron las descargas de terceros:",
        )

    val files = Tr("Files", "Archivos")
    val screenshots = Tr("Screenshots", "Capturas")
    val noScreenshots = Tr("This project has no screenshots.", "Este proyecto no tiene capturas.")
    val noFiles = Tr("No files match these filters.", "Ningún archivo coincide con estos filtros.")
    val loadMore = Tr("Load more", "Cargar más")
    val projectId = Tr("Project ID", "ID del proyecto")
    val created = Tr("Created", "Creado")
    val updated = Tr("Updated", "Actualizado")

    val requiredDeps = Tr("%d required dependencies", "%d dependencias obligatorias")
    /**
     * This entry has three %s placeholders, filled in order: the item named first, the value shown
     * after "Minecraft", and then one more value inside the parentheses.
     */
    val noCompatibleFile =
        Tr(
            "%s has no file for this instance (Minecraft %s, %s).",
            "%s no tiene ningún archivo para esta instancia (Minecraft %s, %s).",
        )
    val preparingInstall = Tr("Resolving dependencies…", "Resolviendo dependencias…")
    val shaderNeedsLoader =
        Tr(
            "Shaders need a mod loader with Iris or OptiFine (Oculus on Forge).",
            "Los shaders necesitan un loader con Iris u OptiFine (Oculus en Forge).",
        )
    val fromCurseForge = Tr("CurseForge", "CurseForge")
    val packInstallDone = Tr("Installed %s", "Se instaló %s")
    val resolvingPack =
        Tr(
            "Looking up %d files on CurseForge…",
            "Buscando %d archivos en CurseForge…",
        )
    /**
     * The file names manifest.json and modrinth.index.json appear verbatim in both languages
     * because they are literal archive entries, not words to translate.
     */
    val notAPack =
        Tr(
            "This isn't a CurseForge or Modrinth modpack (no manifest.json or " +
                "modrinth.index.json).",
            "Esto no es un modpack de CurseForge ni de Modrinth (no tiene " +
                "manifest.json ni modrinth.index.json).",
        )

    val badManifest = Tr("The CurseForge manifest is invalid: %s", "El manifiesto de CurseForge no es válido: %s")
    val manifestTooLarge = Tr("The CurseForge manifest is too large.", "El manifiesto de CurseForge es demasiado grande.")
    val notAZip = Tr("The file isn't a valid zip archive: %s", "El archivo no es un zip válido: %s")
    /**
     * The type goes in %s and the version in %d. If the text is filled with the standard Java
     * formatting, passing a non-integer for %d throws rather than printing.
     */
    val unsupportedManifest =
        Tr(
            "Unsupported CurseForge manifest (type %s, version %d).",
            "Manifiesto de CurseForge no compatible (tipo %s, versión %d).",
        )
    val noMinecraftVersion = Tr("The pack doesn't say which Minecraft version it needs.", "El pack no indica qué versión de Minecraft necesita.")
    val unknownLoader = Tr("Unknown mod loader in the pack: %s", "Loader desconocido en el pack: %s")
    val duplicateFile = Tr("The pack lists file %d twice.", "El pack incluye el archivo %d dos veces.")
    val unsafePath = Tr("Blocked unsafe path in the pack: %s", "Se bloqueó una ruta insegura en el pack: %s")
    /**
     * The first %d is the file id and the second is the project id, in that order in both
     * languages. Swapping the arguments would report the ids the wrong way round without any
     * error.
     */
    val fileNotFound =
        Tr(
            "CurseForge doesn't know file %d of project %d listed by the pack.",
            "CurseForge no conoce el archivo %d del proyecto %d que incluye el pack.",
        )
    val hashMismatch = Tr("%s doesn't match the SHA-1 published by CurseForge.", "%s no coincide con el SHA-1 publicado por CurseForge.")
    val installCancelled = Tr("Install of %s cancelled.", "Instalación de %s cancelada.")
    /**
     * The menu path "Modpacks → Import" differs between the two strings ("Importar" in Spanish),
     * so it has to stay in step with the labels of that screen in each language.
     */
    val packNoDownload =
        Tr(
            "The author of %s doesn't allow launchers to download this pack. " +
                "Download it from CurseForge and import the zip in Modpacks → Import.",
            "El autor de %s no permite que los launchers descarguen este pack. " +
                "Descárgalo desde CurseForge e importa el zip en Modpacks → Importar.",
        )
    val importCfTitle = Tr("CurseForge modpack", "Modpack de CurseForge")
    val packAuthor = Tr("Author", "Autor")
    val optionalFiles =
        Tr(
            "%d optional files are added disabled; turn them on in the instance's Content tab.",
            "%d archivos opcionales se añaden desactivados; actívalos en la pestaña Contenido de la instancia.",
        )
    val filesFromCurseForge =
        Tr(
            "%d files are downloaded from CurseForge's CDN and checked against their published SHA-1.",
            "%d archivos se descargan de la CDN de CurseForge y se comprueban con su SHA-1 publicado.",
        )

    val manualTitle = Tr("Some files need a manual download", "Algunos archivos necesitan descarga manual")
    /**
     * This describes three ways to supply a file: dropping it on the window, picking it with
     * chooseFiles, or scanning with checkDownloads. It also says that optional entries can be
     * skipped, which matches the skip and include labels below.
     */
    val manualBody =
        Tr(
            "The authors of these files only allow downloads from the " +
                "CurseForge website. Open each one, download it, then drop " +
                "the files on this window (or choose them, or look in your " +
                "Downloads folder). Optional files can be skipped.",
            "Los autores de estos archivos solo permiten descargas desde la " +
                "web de CurseForge. Abre cada uno, descárgalo y suelta los " +
                "archivos en esta ventana (o elígelos, o búscalos en tu " +
                "carpeta de Descargas). Los archivos opcionales se pueden omitir.",
        )
    val manualFor = Tr("Pack: %s", "Pack: %s")
    val required = Tr("Required", "Obligatorio")
    val optional = Tr("Optional", "Opcional")
    /**
     * Together with found and skipped, these are the three per-file status labels for the
     * manual-download list.
     */
    val waiting = Tr("Waiting for the file", "Esperando el archivo")
    val found = Tr("Found and verified", "Encontrado y verificado")
    val skipped = Tr("Skipped", "Omitido")
    val skip = Tr("Skip", "Omitir")
    val include = Tr("Include", "Incluir")
    val chooseFiles = Tr("Choose file…", "Elegir archivo…")
    val chooseFileTitle = Tr("Choose a downloaded CurseForge file", "Elige un archivo descargado de CurseForge")
    val checkDownloads = Tr("Look in Downloads", "Buscar en Descargas")
    val continueInstall = Tr("Continue install", "Continuar instalación")
    val cancelInstall = Tr("Cancel install", "Cancelar instalación")
    val noMatch =
        Tr(
            "%s isn't one of the files this pack is waiting for.",
            "%s no es uno de los archivos que espera este pack.",
        )
    /**
     * The first %d is the matched count and the second is the total. With 3 and 5, the English
     * text reads "Matched 3 of 5 files."
     */
    val matchedFiles = Tr("Matched %d of %d files.", "Se encontraron %d de %d archivos.")
    /**
     * This takes one %d, the count of required files not yet supplied. Optional files are left out
     * of it because they can be skipped.
     */
    val remainingRequired = Tr("%d required files still missing.", "Faltan %d archivos obligatorios.")
}
