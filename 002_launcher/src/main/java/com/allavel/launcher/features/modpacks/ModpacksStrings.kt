/*
 * Holds the user-facing text for the modpacks feature, grouped by screen: browsing, pack format
 * errors, install progress, importing, the import review dialog, the exporter and sharing. Each
 * value is a Tr pair of English and Spanish text, and screens read these values and supply the
 * arguments for any placeholders. The category function is the one piece of logic: it turns an
 * ExportCategory into its label. Nothing is mutable, and Kotlin initializes every value once, the
 * first time the object is used.
 */
package com.allavel.launcher.features.modpacks

import com.allavel.launcher.features.modpacks.mrpack.ExportCategory
import com.allavel.launcher.i18n.Tr

/** Every user-facing Modpacks string. */
object ModpacksStrings {
    /**
     * The first Tr argument is the English text and the second is the Spanish one. Both texts must
     * carry the same placeholders with the same meaning, because the same arguments fill whichever
     * language is shown.
     */
    val title = Tr("Modpacks", "Modpacks")
    val subtitle = Tr(
        "Install, import, build and share modpacks",
        "Instala, importa, crea y comparte modpacks",
    )

    // Tabs.
    val browse = Tr("Browse", "Explorar")
    /**
     * In Kotlin, import is only a soft keyword, so it can serve as a property name here. It holds
     * the same pair as importCode below.
     */
    val import = Tr("Import", "Importar")
    val create = Tr("Create", "Crear")
    val share = Tr("Share", "Compartir")

    // Browse.
    val createsInstance = Tr(
        "Installs as a new instance with the pack's Minecraft version and loader.",
        "Se instala como una nueva instancia con la versión de Minecraft y el loader del pack.",
    )

    // Pack format errors.
    val noIndex = Tr(
        "This file is not a Modrinth modpack: modrinth.index.json is missing.",
        "Este archivo no es un modpack de Modrinth: falta modrinth.index.json.",
    )
    val indexTooLarge = Tr(
        "The modpack index is unreasonably large and was not read.",
        "El índice del modpack es demasiado grande y no se leyó.",
    )
    /**
     * The single %s sits inside parentheses, so the detail passed in appears after the sentence as
     * a bracketed note.
     */
    val notAZip = Tr(
        "This file is not a valid .mrpack archive (%s).",
        "Este archivo no es un archivo .mrpack válido (%s).",
    )
    val badIndex = Tr(
        "The modpack index could not be read: %s",
        "No se pudo leer el índice del modpack: %s",
    )
    /**
     * The %d placeholder needs an integral argument, the format version number, not its text form.
     */
    val badFormatVersion = Tr(
        "Unsupported modpack format version %d.",
        "Versión de formato de modpack no compatible: %d.",
    )
    val badGame = Tr(
        "This modpack is for \"%s\", not Minecraft.",
        "Este modpack es para \"%s\", no para Minecraft.",
    )
    val noMinecraft = Tr(
        "The modpack does not say which Minecraft version it needs.",
        "El modpack no indica qué versión de Minecraft necesita.",
    )
    val unknownDependency = Tr(
        "The modpack needs something this launcher does not support: %s",
        "El modpack necesita algo que este launcher no admite: %s",
    )
    val multipleLoaders = Tr(
        "The modpack lists more than one mod loader (%s).",
        "El modpack indica más de un loader (%s).",
    )
    /**
     * The numbered placeholders are escaped with a backslash so Kotlin does not read the dollar
     * sign as a string template. Argument one names what the version belongs to and argument two
     * is the declared text, which is shown in quotes.
     */
    val badVersion = Tr(
        "The modpack declares an invalid %1\$s version: \"%2\$s\"",
        "El modpack declara una versión de %1\$s no válida: \"%2\$s\"",
    )
    val unsafePath = Tr(
        "Blocked an unsafe path in the modpack: %s",
        "Se bloqueó una ruta insegura en el modpack: %s",
    )
    val duplicatePath = Tr(
        "The modpack lists the same file twice: %s",
        "El modpack incluye el mismo archivo dos veces: %s",
    )
    /**
     * These two plain %s placeholders are filled in order: first the hash kind, then the file.
     * Both languages keep that order, so the arguments need no numbering.
     */
    val missingHash = Tr(
        "The modpack has no valid %s hash for %s.",
        "El modpack no tiene un hash %s válido para %s.",
    )
    val noDownloads = Tr(
        "The modpack has no download for %s.",
        "El modpack no tiene descarga para %s.",
    )
    /**
     * The first %s is the blocked file and the second is its host. The sentence names three
     * trusted hosts, as does filesFromHosts, so both texts have to change together if that list
     * changes.
     */
    val disallowedHost = Tr(
        "Blocked %s: it downloads from a host that is not allowed (%s). Only Modrinth, GitHub and GitLab are trusted.",
        "Se bloqueó %s: se descarga desde un servidor no permitido (%s). Solo se confía en Modrinth, GitHub y GitLab.",
    )
    /**
     * Because the placeholders are numbered, argument one is the file and argument two is the
     * check name, even though both languages print the check name first.
     */
    val hashMismatch = Tr(
        "%2\$s check failed for %1\$s; the download was discarded.",
        "Falló la comprobación %2\$s de %1\$s; se descartó la descarga.",
    )
    val noPackFile = Tr(
        "The version %s has no .mrpack file.",
        "La versión %s no tiene un archivo .mrpack.",
    )

    // Install flow.
    val installDone = Tr(
        "Modpack installed as %s",
        "Modpack instalado como %s",
    )
    val open = Tr("Open", "Abrir")
    val runningInstalls = Tr("Installing", "Instalando")
    val preparing = Tr("Preparing…", "Preparando…")
    val readingPack = Tr("Reading the pack…", "Leyendo el pack…")
    /**
     * The first %d is the number of files finished and the second is the total. For example, 12
     * and 40 give "Downloading 12/40 files".
     */
    val downloadingFiles = Tr(
        "Downloading %d/%d files",
        "Descargando %d/%d archivos",
    )
    /**
     * The %s follows a middle dot and carries one preformatted text value.
     */
    val downloadingPack = Tr(
        "Downloading the pack · %s",
        "Descargando el pack · %s",
    )
    val extracting = Tr("Applying overrides…", "Aplicando archivos del pack…")

    // Import.
    val dropTitle = Tr("Drop a .enzpack or .mrpack file here", "Suelta aquí un archivo .enzpack o .mrpack")
    val dropBody = Tr(
        "You can also drop it anywhere on the launcher window.",
        "También puedes soltarlo en cualquier parte de la ventana del launcher.",
    )
    val dropOverlay = Tr("Drop to import the modpack", "Suelta para importar el modpack")
    val chooseFile = Tr("Choose file…", "Elegir archivo…")
    val fileChooserTitle = Tr("Choose a modpack (.enzpack, .mrpack)", "Elige un modpack (.enzpack, .mrpack)")
    val shareCodeTitle = Tr("Import a share code", "Importar un código compartido")
    val shareCodeBody = Tr(
        "Paste a code or a launcher.velmora.example/s/… link someone shared with you.",
        "Pega un código o un enlace launcher.velmora.example/s/… que alguien compartió contigo.",
    )
    val shareCodeLabel = Tr("Share code or link", "Código o enlace")
    val importCode = Tr("Import", "Importar")
    val pasteAndImport = Tr("Paste and import", "Pegar e importar")
    val clipboardEmpty = Tr(
        "The clipboard has no share link, code or pack file to import.",
        "El portapapeles no tiene ningún enlace, código ni archivo de pack para importar.",
    )
    val invalidShare = Tr(
        "That is not a share link, share code or pack file (.enzpack, .mrpack or .zip).",
        "Eso no es un enlace, un código compartido ni un archivo de pack (.enzpack, .mrpack o .zip).",
    )
    val fileMissing = Tr(
        "That pack file does not exist: %s",
        "Ese archivo de pack no existe: %s",
    )
    val invalidCode = Tr("That does not look like a share code.", "Eso no parece un código compartido.")
    val notMrpack = Tr("Only .mrpack files can be imported.", "Solo se pueden importar archivos .mrpack.")

    // Import review dialog.
    val importTitle = Tr("Import modpack", "Importar modpack")
    val minecraft = Tr("Minecraft", "Minecraft")
    val loader = Tr("Loader", "Loader")
    val files = Tr("Files", "Archivos")
    val sharedBy = Tr("Shared by %s", "Compartido por %s")
    val packVersion = Tr("Pack version", "Versión del pack")
    val size = Tr("Size", "Tamaño")
    val installAsInstance = Tr("Install as new instance", "Instalar como nueva instancia")
    /**
     * The %d is a file count. The sentence names two hash algorithms and three hosts, so it has to
     * stay in step with disallowedHost and hashMismatch.
     */
    val filesFromHosts = Tr(
        "%d files download from Modrinth, GitHub or GitLab and are checked with SHA-1 and SHA-512.",
        "%d archivos se descargan de Modrinth, GitHub o GitLab y se comprueban con SHA-1 y SHA-512.",
    )

    // Exporter.
    val createTitle = Tr("Create a modpack from an instance", "Crear un modpack desde una instancia")
    val sourceInstance = Tr("Instance", "Instancia")
    val noInstances = Tr("Create an instance in the Library first.", "Primero crea una instancia en la Biblioteca.")
    val packName = Tr("Pack name", "Nombre del pack")
    val packVersionField = Tr("Version", "Versión")
    val packSummary = Tr("Summary", "Resumen")
    val included = Tr("Included files", "Archivos incluidos")
    /**
     * The selected count comes first and the total second. For example, 3 and 10 give "3 of 10
     * selected" and "3 de 10 seleccionados".
     */
    val selectedCount = Tr("%d of %d selected", "%d de %d seleccionados")
    val selectAll = Tr("Select all", "Seleccionar todo")
    val selectNone = Tr("Select none", "No seleccionar nada")
    val catMods = Tr("Mods", "Mods")
    val catResourcePacks = Tr("Resource packs", "Paquetes de recursos")
    val catShaders = Tr("Shader packs", "Shaders")
    val catConfig = Tr("Configuration", "Configuración")
    val catOther = Tr("Other files", "Otros archivos")

    /**
     * Every enum constant has its own branch and there is no else, so adding a constant to
     * ExportCategory breaks compilation until a label is added here.
     */
    fun category(c: ExportCategory): Tr = when (c) {
        ExportCategory.MODS -> catMods
        ExportCategory.RESOURCE_PACKS -> catResourcePacks
        ExportCategory.SHADER_PACKS -> catShaders
        ExportCategory.CONFIG -> catConfig
        ExportCategory.OTHER -> catOther
    }

    /**
     * This hint describes how the exporter splits files into two groups, which matches the two
     * counts reported by exported.
     */
    val exportHint = Tr(
        "Files Modrinth hosts are linked by URL; everything else is stored inside the pack.",
        "Los archivos alojados en Modrinth se enlazan por URL; el resto se guarda dentro del pack.",
    )
    val exportButton = Tr("Export .mrpack", "Exportar .mrpack")
    val exporting = Tr("Exporting…", "Exportando…")
    val saveTitle = Tr("Save modpack", "Guardar modpack")
    /**
     * The arguments are the saved name, then the number of files linked from Modrinth, then the
     * number stored inside the pack. For example, "pack.mrpack", 30 and 5 give "Saved pack.mrpack
     * (30 linked from Modrinth, 5 stored in the pack)".
     */
    val exported = Tr(
        "Saved %s (%d linked from Modrinth, %d stored in the pack)",
        "Se guardó %s (%d enlazados desde Modrinth, %d guardados en el pack)",
    )
    val showFile = Tr("Show file", "Mostrar archivo")
    val shareExported = Tr("Share this pack", "Compartir este pack")
    val emptyInstance = Tr(
        "This instance has no files to export yet.",
        "Esta instancia aún no tiene archivos para exportar.",
    )

    // Share.
    val shareTitle = Tr("Share a modpack", "Compartir un modpack")
    val shareBody = Tr(
        "Upload a .enzpack or .mrpack and get a short code, a link and a QR code anyone can import.",
        "Sube un .enzpack o un .mrpack y obtén un código corto, un enlace y un código QR que cualquiera puede importar.",
    )
    val signInRequired = Tr(
        "Sharing needs a Velmora account",
        "Para compartir necesitas una cuenta de Velmora",
    )
    val signInBody = Tr(
        "Sign in so your shares belong to you and you can delete them later.",
        "Inicia sesión para que tus enlaces te pertenezcan y puedas eliminarlos después.",
    )
    val signingIn = Tr("Finish signing in in your browser…", "Termina de iniciar sesión en tu navegador…")
    val packFile = Tr("Pack file", "Archivo del pack")
    val noFileChosen = Tr("No file chosen", "Ningún archivo elegido")
    val shareTitleLabel = Tr("Title (optional)", "Título (opcional)")
    val upload = Tr("Upload and share", "Subir y compartir")
    val uploading = Tr("Uploading…", "Subiendo…")
    val shareReady = Tr("Your modpack is shared", "Tu modpack está compartido")
    val qrHint = Tr("Scan to open the share page", "Escanea para abrir la página")
    val deleteShare = Tr("Delete share", "Eliminar enlace")
    /**
     * The %s is the share code, so the title names the exact share being deleted. shareDeleted
     * uses the same argument afterwards.
     */
    val deleteShareTitle = Tr("Delete share %s?", "¿Eliminar el enlace %s?")
    val deleteShareBody = Tr(
        "The code stops working for everyone. Instances people already installed are not affected.",
        "El código dejará de funcionar para todos. Las instancias que otros ya instalaron no se ven afectadas.",
    )
    val shareDeleted = Tr("Share %s deleted", "Enlace %s eliminado")
    val myShares = Tr("Shared from this device", "Compartidos desde este dispositivo")
    val noShares = Tr("Packs you share appear here so you can copy or delete them.", "Los packs que compartas aparecerán aquí para copiarlos o eliminarlos.")
    /**
     * The %d is a whole number of megabytes, so a size limit with a fraction has to be converted
     * to an integer before it is passed in.
     */
    val tooLargeToShare = Tr(
        "Modpacks larger than %d MB cannot be shared.",
        "No se pueden compartir modpacks de más de %d MB.",
    )
    /**
     * The %s names the shared pack. The check here is SHA-256, unlike the SHA-1 and SHA-512 checks
     * mentioned for pack file downloads.
     */
    val shareHashMismatch = Tr(
        "The shared pack %s failed its SHA-256 check and was discarded.",
        "El pack compartido %s no superó la comprobación SHA-256 y se descartó.",
    )
    /**
     * One message covers both a code that never existed and a share that was deleted.
     */
    val shareNotFound = Tr("That share code does not exist or was deleted.", "Ese código no existe o fue eliminado.")
}
