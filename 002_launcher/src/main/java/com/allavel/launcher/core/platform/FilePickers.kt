package com.allavel.launcher.core.platform

import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JFileChooser

/**
 * Selettori file/cartella nativi. awt.FileDialog usa il dialog nativo del
 * sistema; ogni dialog viene creato senza un Frame proprietario.
 */
object FilePickers {

    /** Apre un selettore per un singolo file. */
    fun openFile(title: String, extensions: Set<String> = emptySet(), initialDirectory: Path? = null): Path? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        initialDirectory?.let { dialog.directory = it.toString() }
        if (extensions.isNotEmpty()) {
            // Only the file name is lowercased, so extensions must be lowercase and without the
            // dot; "ZIP" never matches.
            dialog.setFilenameFilter { _, name -> extensions.any { name.lowercase().endsWith(".$it") } }
            // Windows' native dialog ignores the filename filter, so a wildcard pattern in the
            // name field filters instead, e.g. {"jar","zip"} gives "*.jar;*.zip".
            if (Platform.current.os == OsFamily.WINDOWS) {
                dialog.file = extensions.joinToString(";") { "*.$it" }
            }
        }
        dialog.isMultipleMode = false
        // The dialog is modal, so this blocks until the user closes it.
        dialog.isVisible = true
        // A null file means the dialog was cancelled.
        val name = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        return Paths.get(dir, name)
    }

    /** Apre un selettore per più file. */
    fun openFiles(title: String, extensions: Set<String> = emptySet(), initialDirectory: Path? = null): List<Path> {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        initialDirectory?.let { dialog.directory = it.toString() }
        if (extensions.isNotEmpty()) {
            dialog.setFilenameFilter { _, name -> extensions.any { name.lowercase().endsWith(".$it") } }
            if (Platform.current.os == OsFamily.WINDOWS) {
                dialog.file = extensions.joinToString(";") { "*.$it" }
            }
        }
        dialog.isMultipleMode = true
        dialog.isVisible = true
        // Cancelling yields an empty list, never null.
        return dialog.files.orEmpty().map { it.toPath() }
    }

    /**
     * Apre un selettore per cartella.
     * Su macOS usa il FileDialog nativo tramite il flag AWT
     * `apple.awt.fileDialogForDirectories`, ripristinato al termine;
     * altrove usa un JFileChooser limitato alle cartelle.
     */
    fun openFolder(title: String, initialDirectory: Path? = null): Path? {
        if (Platform.current.os == OsFamily.MACOS) {
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            try {
                val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
                initialDirectory?.let { dialog.directory = it.toString() }
                dialog.isVisible = true
                val name = dialog.file ?: return null
                val dir = dialog.directory ?: return null
                return Paths.get(dir, name)
            } finally {
                // Runs even on the early cancel returns, so later FileDialogs pick files again.
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
            }
        }
        val chooser = JFileChooser(initialDirectory?.toFile())
        chooser.dialogTitle = title
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.isAcceptAllFileFilterUsed = false
        // Cancel, close or error all return null.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile?.toPath()
        } else null
    }

    /** Apre un selettore "salva come". */
    fun saveFile(title: String, suggestedName: String, initialDirectory: Path? = null, extension: String? = null): Path? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
        initialDirectory?.let { dialog.directory = it.toString() }
        dialog.file = suggestedName
        dialog.isVisible = true
        val name = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        // The extension is added only when missing, ignoring case: "world" becomes "world.zip",
        // while "World.ZIP" is kept.
        val finalName = if (extension != null && !name.lowercase().endsWith(".$extension")) "$name.$extension" else name
        return Paths.get(dir, finalName)
    }
}
