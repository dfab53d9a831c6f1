package com.allavel.launcher.features.cloud.files

/**
 * Which dialog is open in the files panel. [Rename] carries a single entry
 * name; [Move], [Compress] and [Delete] carry a (possibly multi-file)
 * selection.
 */
sealed interface FilesDialog {
    data object NewFile : FilesDialog

    data object NewFolder : FilesDialog

    data class Rename(val name: String) : FilesDialog

    /**
     * Names are a Set, so duplicates collapse; equal selections make equal dialogs.
     */
    data class Move(val names: Set<String>) : FilesDialog

    data class Compress(val names: Set<String>) : FilesDialog

    data class Delete(val names: Set<String>) : FilesDialog
}
