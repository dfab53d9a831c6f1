package com.allavel.launcher.core.platform

import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JFileChooser

/**
 * Thin wrappers around AWT [FileDialog] (native on every desktop OS) and [JFileChooser] (Swing,
 * used for folder picking outside macOS). Modal dialogs return null when the user cancels.
 */
object FilePickers {

    /** Pick a single file. [extensions] without dots, e.g. setOf("elf", "bin"). */
    fun openFile(
        title: String,
        extensions: Set<String> = emptySet(),
        initialDirectory: Path? = null,
    ): Path? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        initialDirectory?.let { dialog.directory = it.toString() }
        if (extensions.isNotEmpty()) {
            // The file name is lower-cased but the extensions are not, so extensions must be given
            // in lower case to match.
            dialog.setFilenameFilter { _, name ->
                extensions.any { ext -> name.lowercase().endsWith(".$ext") }
            }
            // The native Windows dialog ignores a FilenameFilter, so a wildcard pattern such as
            // *.elf;*.bin is put in the file name field to filter instead.
            if (Platform.current.os == OsFamily.WINDOWS) {
                dialog.file = extensions.joinToString(";") { "*.$it" }
            }
        }
        dialog.isMultipleMode = false
        // FileDialog is modal, so this blocks until the user picks or cancels.
        dialog.isVisible = true
        // Cancel leaves file null, and a path is built only when both file and directory are set.
        return dialog.file?.let { dialog.directory?.let { dir -> Paths.get(dir, it) } }
    }

    /** Pick multiple files in one dialog. Returns an empty list on cancel. */
    fun openFiles(
        title: String,
        extensions: Set<String> = emptySet(),
        initialDirectory: Path? = null,
    ): List<Path> {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        initialDirectory?.let { dialog.directory = it.toString() }
        if (extensions.isNotEmpty()) {
            dialog.setFilenameFilter { _, name ->
                extensions.any { ext -> name.lowercase().endsWith(".$ext") }
            }
            if (Platform.current.os == OsFamily.WINDOWS) {
                dialog.file = extensions.joinToString(";") { "*.$it" }
            }
        }
        dialog.isMultipleMode = true
        dialog.isVisible = true
        // Cancel gives no files, so the result is an empty list.
        return dialog.files.orEmpty().map { it.toPath() }
    }

    /**
     * Pick a single directory. Uses a native AWT dialog in directory mode on macOS and Swing's
     * `JFileChooser` in directories-only mode elsewhere.
     */
    fun openFolder(title: String, initialDirectory: Path? = null): Path? {
        if (Platform.current.os == OsFamily.MACOS) {
            // Setting this property before the dialog spawns makes the Cocoa panel pick directories.
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            try {
                val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
                initialDirectory?.let { dialog.directory = it.toString() }
                dialog.isVisible = true
                return dialog.file?.let { f -> dialog.directory?.let { d -> Paths.get(d, f) } }
            } finally {
                // Always reset so a later openFile() call on macOS uses the regular file picker.
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
            }
        }
        // Windows + Linux: JFileChooser in directories-only mode.
        val chooser = JFileChooser(initialDirectory?.toFile()).apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isAcceptAllFileFilterUsed = false
        }
        // Cancel or a dialog error returns null.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile?.toPath()
        } else null
    }

    /** Save dialog with a suggested filename; appends [extension] when the chosen name lacks it. */
    fun saveFile(
        title: String,
        suggestedName: String,
        initialDirectory: Path? = null,
        extension: String? = null,
    ): Path? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
        initialDirectory?.let { dialog.directory = it.toString() }
        dialog.file = suggestedName
        dialog.isVisible = true
        val name = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        // The check ignores the case of the name. With extension csv, report becomes report.csv
        // while report.CSV is kept as is.
        val finalName = if (extension != null && !name.lowercase().endsWith(".$extension")) {
            "$name.$extension"
        } else name
        return Paths.get(dir, finalName)
    }
}
