/*
 * Holds the Files tab's labels, prompts, status lines and error texts as Tr pairs, with the
 * English wording first and the Spanish second. Many entries carry %s or %d placeholders, so the
 * caller must fill each slot with text or an integer. In every entry both languages use the same
 * placeholders in the same order, so one argument list works for either language. The object holds
 * only these fixed values and keeps no other state.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/**
 * The Files tab's bilingual strings, gathered in one place.
 */
object CloudFilesStrings {
    val root           = Tr("Server files", "Archivos del servidor")
    val up             = Tr("Up one folder", "Subir una carpeta")
    val newFile        = Tr("New file", "Nuevo archivo")
    val newFolder      = Tr("New folder", "Nueva carpeta")
    val upload         = Tr("Upload", "Subir")
    val uploadTitle    = Tr("Choose files to upload", "Elige archivos para subir")
    /** Column headers. */
    val name           = Tr("Name", "Nombre")
    val size           = Tr("Size", "Tamaño")
    val modified       = Tr("Modified", "Modificado")
    val empty          = Tr("This folder is empty. Drop files here to upload them.",
                            "Esta carpeta está vacía. Suelta archivos aquí para subirlos.")
    /**
     * Takes one text argument, the name shown as the upload destination, for example "Upload to
     * plugins".
     */
    val dropHere       = Tr("Upload to %s", "Subir a %s")
    /**
     * Takes one integer count; 3 gives "3 selected" or "3 seleccionados".
     */
    val selected       = Tr("%d selected", "%d seleccionados")
    val selectAll      = Tr("Select all", "Seleccionar todo")
    val edit           = Tr("Edit", "Editar")
    val openFolder     = Tr("Open", "Abrir")
    val download       = Tr("Download", "Descargar")
    val rename         = Tr("Rename", "Renombrar")
    val move           = Tr("Move", "Mover")
    val delete         = Tr("Delete", "Eliminar")
    val compress       = Tr("Compress", "Comprimir")
    val extract        = Tr("Extract here", "Extraer aquí")
    /**
     * The %s slot takes the name of the entry whose extra actions are offered.
     */
    val moreActions    = Tr("More actions for %s", "Más acciones para %s")

    /**
     * moveTitle, compressTitle and deleteTitle each take the number of chosen items as their only
     * %d.
     */
    val moveTitle      = Tr("Move %d items", "Mover %d elementos")
    /**
     * The hint says the folder path is read from the server root, and an empty entry means the
     * root itself.
     */
    val moveTarget     = Tr("Folder (from the server root, empty = root)",
                            "Carpeta (desde la raíz del servidor, vacío = raíz)")
    val compressTitle  = Tr("Compress %d items", "Comprimir %d elementos")
    val archiveName    = Tr("Archive name", "Nombre del archivo comprimido")

    val deleteTitle    = Tr("Delete %d items?", "¿Eliminar %d elementos?")
    /**
     * Takes one text argument, placed at the start of the sentence.
     */
    val deleteBody     = Tr("%s will be deleted from the server for good. Allavel Cloud has no recycle bin; make a backup first if you may need them.",
                            "%s se eliminará del servidor para siempre. Allavel Cloud no tiene papelera; haz una copia antes si puedes necesitarlo.")

    val saveTitle      = Tr("Save %s as", "Guardar %s como")

    /** Results of finished operations, and the progress lines for transfers. */
    val created        = Tr("Created %s", "Se creó %s")
    val renamed        = Tr("Renamed to %s", "Renombrado a %s")
    val moved          = Tr("Moved %d items", "Se movieron %d elementos")
    val deleted        = Tr("Deleted %d items", "Se eliminaron %d elementos")
    /**
     * Reads the same as created in both languages but is a separate entry, so rewording one leaves
     * the other unchanged.
     */
    val compressed     = Tr("Created %s", "Se creó %s")
    val extracted      = Tr("Extracted %s", "Se extrajo %s")
    val uploaded       = Tr("Uploaded %d files", "Se subieron %d archivos")
    val downloaded     = Tr("Saved %s", "Se guardó %s")
    val uploading      = Tr("Uploading %s", "Subiendo %s")
    val downloading    = Tr("Downloading %s", "Descargando %s")

    /**
     * The %d slot takes the file-count limit the selection went over.
     */
    val tooManyFiles   = Tr("That's more than %d files at once. Upload a smaller selection, or use SFTP.",
                            "Son más de %d archivos a la vez. Sube una selección más pequeña o usa SFTP.")
    /**
     * Takes text and then an integer, in that order in both languages; ("world.zip", 100) gives
     * "world.zip is larger than 100 MB. Upload large files with SFTP (Settings tab)."
     */
    val fileTooLarge   = Tr("%s is larger than %d MB. Upload large files with SFTP (Settings tab).",
                            "%s supera los %d MB. Sube los archivos grandes por SFTP (pestaña Ajustes).")
    /**
     * Takes the rejected name, which is shown inside quotation marks.
     */
    val badName        = Tr("\"%s\" can't be used as a file name on the server.",
                            "\"%s\" no se puede usar como nombre de archivo en el servidor.")
    val sleepingHint   = Tr("The server is asleep: you can browse and download, but changes wait until it is started.",
                            "El servidor está dormido: puedes explorar y descargar, pero los cambios esperan a que se inicie.")

    /** Text editor. */
    val editorTitle    = Tr("Edit %s", "Editar %s")
    val save           = Tr("Save", "Guardar")
    val saving         = Tr("Saving…", "Guardando…")
    val saved          = Tr("Saved %s", "Se guardó %s")
    /**
     * Takes the file name, like saved, but also says the change takes effect only once the server
     * wakes.
     */
    val savedOnWake    = Tr("Saved %s; it is applied when the server wakes up",
                            "Se guardó %s; se aplicará cuando el servidor despierte")
    val unsaved        = Tr("Unsaved changes", "Cambios sin guardar")
    val revert         = Tr("Revert", "Revertir")
    val wrap           = Tr("Wrap lines", "Ajustar líneas")
    val find           = Tr("Find", "Buscar")
    val findNext       = Tr("Find next", "Buscar siguiente")
    val noMatch        = Tr("No match", "Sin coincidencias")
    /**
     * Takes one integer, the line count.
     */
    val lines          = Tr("%d lines", "%d líneas")
    /**
     * Fixed text with no placeholders, so it needs no arguments.
     */
    val shortcuts      = Tr("Ctrl+S saves · Ctrl+F finds", "Ctrl+S guarda · Ctrl+F busca")
    val notEditable    = Tr("This kind of file can't be edited here. Download it instead.",
                            "Este tipo de archivo no se puede editar aquí. Descárgalo.")
    /**
     * The %d slot takes the editing size limit in megabytes.
     */
    val tooLargeToEdit = Tr("Files over %d MB can't be edited here. Download it instead.",
                            "Los archivos de más de %d MB no se pueden editar aquí. Descárgalo.")
    val binaryFile     = Tr("This file isn't text, so it can't be edited here.",
                            "Este archivo no es de texto, así que no se puede editar aquí.")
    val discardTitle   = Tr("Discard your changes?", "¿Descartar los cambios?")
    /**
     * Takes the name of the file whose unsaved edits would be lost.
     */
    val discardBody    = Tr("Your edits to %s haven't been saved.",
                            "Tus cambios en %s no se han guardado.")
    val discard        = Tr("Discard", "Descartar")
}
