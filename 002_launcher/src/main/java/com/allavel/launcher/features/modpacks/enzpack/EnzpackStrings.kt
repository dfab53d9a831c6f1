package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.i18n.Tr

/** User-facing messages, in English and Spanish. */
object EnzpackStrings {

    // ---- reading a pack ------------------------------------------------

    val notEnzpack = Tr("This file is not an Allavel pack (.enzpack).", "Este archivo no es un pack de Allavel (.enzpack).")

    /**
     * In every message, the English and Spanish texts carry the same placeholders in the same
     * order; keep them matched when editing. Here %d is the format number the pack declares.
     */
    val newerFormat = Tr(
        "This pack uses .enzpack format %d from a newer Allavel Launcher. Update the launcher to install it.",
        "Este pack usa el formato .enzpack %d de un Allavel Launcher más reciente. Actualiza el launcher para instalarlo.",
    )

    /**
     * %d is the compression method number the pack declares.
     */
    val unknownCodec = Tr(
        "This pack uses a compression method this launcher does not know (%d). Update the launcher to install it.",
        "Este pack usa un método de compresión que este launcher no conoce (%d). Actualiza el launcher para instalarlo.",
    )

    /** [required] names the features this launcher lacks. */
    val unknownFeature = Tr(
        "This pack needs features this launcher does not have (%s). Update the launcher to install it.",
        "Este pack necesita funciones que este launcher no tiene (%s). Actualiza el launcher para instalarlo.",
    )

    /** [what] is what went wrong, in plain words. */
    val damaged = Tr("This .enzpack is damaged (%s).", "Este .enzpack está dañado (%s).")

    /**
     * Covers the whole file and takes no arguments; a single stored file that fails its hash uses
     * [blobMismatch] instead.
     */
    val checksumMismatch = Tr(
        "This .enzpack is damaged or was modified: its checksum does not match.",
        "Este .enzpack está dañado o fue modificado: su suma de comprobación no coincide.",
    )

    /**
     * %d is the blob index, the same numbering that [changedDuringExport] uses.
     */
    val blobMismatch = Tr(
        "A file stored in this .enzpack is damaged (blob %d): its hash does not match.",
        "Un archivo guardado en este .enzpack está dañado (blob %d): su hash no coincide.",
    )

    /**
     * Takes no arguments, unlike [tooLarge] and [tooManyEntries], which name their limits.
     */
    val bomb = Tr(
        "This .enzpack declares more data than allowed and was refused as unsafe.",
        "Este .enzpack declara más datos de los permitidos y se rechazó por no ser seguro.",
    )

    /**
     * Takes no arguments; an unreadable file list uses [badManifest], which gives the reason.
     */
    val manifestTooLarge = Tr("The file list of this .enzpack is too large.", "La lista de archivos de este .enzpack es demasiado grande.")

    /** [mb] is the size limit in MB. */
    val tooLarge = Tr("This .enzpack is larger than %d MB.", "Este .enzpack ocupa más de %d MB.")

    /** [count] is the entry limit. */
    val tooManyEntries = Tr("This .enzpack lists more than %d files.", "Este .enzpack incluye más de %d archivos.")

    /** [what] is what made it unreadable. */
    val badManifest = Tr("The file list of this .enzpack is invalid (%s).", "La lista de archivos de este .enzpack no es válida (%s).")

    /** [path] is a path from the pack. */
    val unsafePath = Tr("This .enzpack contains an unsafe path: %s", "Este .enzpack contiene una ruta no segura: %s")

    /**
     * %s is the repeated path exactly as the pack lists it.
     */
    val duplicatePath = Tr("This .enzpack lists the same path twice: %s", "Este .enzpack incluye la misma ruta dos veces: %s")

    /** [id] is a loader id from the pack. */
    val unknownLoader = Tr("This .enzpack needs an unknown mod loader: %s", "Este .enzpack necesita un cargador de mods desconocido: %s")

    /** [index] is the position of the blob that changed. */
    val changedDuringExport = Tr(
        "A file changed while the pack was being written (blob %d). Close the game and export again.",
        "Un archivo cambió mientras se escribía el pack (blob %d). Cierra el juego y vuelve a exportar.",
    )

    // ---- installing a pack ---------------------------------------------

    /** [what] names the file, [version] its Modrinth version. */
    val modrinthMissing = Tr(
        "Modrinth no longer has %s (version %s), so the pack cannot be installed.",
        "Modrinth ya no tiene %s (versión %s), así que el pack no se puede instalar.",
    )

    /** [what] names the file. */
    val modrinthMismatch = Tr(
        "Modrinth's copy of %s does not match the hash in the pack; nothing was installed.",
        "La copia de %s en Modrinth no coincide con el hash del pack; no se instaló nada.",
    )

    /** [what] names the file. */
    val curseforgeMismatch = Tr(
        "CurseForge's copy of %s does not match the hash in the pack; nothing was installed.",
        "La copia de %s en CurseForge no coincide con el hash del pack; no se instaló nada.",
    )

    /** [what] names the file, [host] is the refused origin. */
    val disallowedHost = Tr(
        "%s would be downloaded from %s, which is not allowed.",
        "%s se descargaría de %s, lo cual no está permitido.",
    )

    /** [what] names the file, [algorithm] is the hash algorithm. */
    val hashMismatch = Tr(
        "The downloaded file %s does not match its %s hash.",
        "El archivo descargado %s no coincide con su hash %s.",
    )

    // ---- writing one ---------------------------------------------------

    val formatEnzpack = Tr("Allavel pack (.enzpack, smallest)", "Pack de Allavel (.enzpack, el más pequeño)")

    /**
     * Menu label; the trailing ellipsis appears in both languages, while the button label
     * [exportButton] has none.
     */
    val menuItem = Tr("Export .enzpack…", "Exportar .enzpack…")

    /** Arguments: the file name, its size, then the counts referenced from Modrinth, from CurseForge and stored in the pack. */
    val exported = Tr(
        "Saved %s (%s): %d files referenced from Modrinth, %d from CurseForge, %d stored in the pack.",
        "Guardado %s (%s): %d archivos referenciados de Modrinth, %d de CurseForge y %d guardados en el pack.",
    )

    /** [size] is the readable size a `.mrpack` of the same pack would be. */
    val comparedToMrpack = Tr(
        "The same pack as a .mrpack would be %s.",
        "El mismo pack como .mrpack ocuparía %s.",
    )

    /** [percent] is how much smaller. */
    val smallerBy = Tr("The .enzpack is %d%% smaller.", "El .enzpack es un %d%% más pequeño.")

    /**
     * Button label with no placeholders; compare [menuItem], which ends in an ellipsis.
     */
    val exportButton = Tr("Export .enzpack", "Exportar .enzpack")

    /**
     * Takes no arguments and names the CurseForge format, as [formatEnzpack] does for .enzpack.
     */
    val exportCurseForge = Tr("Export CurseForge zip", "Exportar zip de CurseForge")

    /**
     * Takes no arguments; it sums up how the export splits files between hash references and
     * stored data.
     */
    val exportHint = Tr(
        "Files on Modrinth or CurseForge are referenced by their hashes; everything else is stored once, compressed together.",
        "Los archivos de Modrinth o CurseForge se referencian por sus hashes; el resto se guarda una sola vez, comprimido en conjunto.",
    )

    /**
     * %d is the number of files left out of the export.
     */
    val stripped = Tr("Left out %d files the game regenerates (logs, caches, crash reports).", "Se omitieron %d archivos que el juego vuelve a generar (registros, cachés, informes de errores).")

    /** [service] is the service that could not be reached, [reason] why. */
    val lookupFailed = Tr(
        "%s could not be reached (%s); its files were stored in the pack instead.",
        "No se pudo contactar con %s (%s); sus archivos se guardaron en el pack.",
    )

    /** [referenced] is the count downloaded from Modrinth and CurseForge, [embedded] the count in the pack. */
    val importSources = Tr(
        "%d files are downloaded from Modrinth and CurseForge and checked against their hashes; %d are stored in the pack.",
        "%d archivos se descargan de Modrinth y CurseForge y se comprueban con sus hashes; %d están guardados en el pack.",
    )
}
