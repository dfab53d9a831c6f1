package com.allavel.launcher.features.modpacks.ui

import com.allavel.launcher.features.modpacks.mrpack.ExportCandidate

// Adds or removes the file's path from the selection as its checkbox is toggled.
internal class FileItemToggle(private val selected: MutableList<String>, private val file: ExportCandidate) : (Boolean) -> Unit {
    /**
     * remove drops only the first match, so adding a path twice leaves a duplicate.
     */
    override fun invoke(on: Boolean) { if (on) selected.add(file.path) else selected.remove(file.path) }
}
