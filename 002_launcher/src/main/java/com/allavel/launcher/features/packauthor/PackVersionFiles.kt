package com.allavel.launcher.features.packauthor

import com.allavel.launcher.features.sharedinstances.SharedManifest

/**
 * The exact files a version was built with, together with the game it runs on.
 */
data class PackVersionFiles(
    val label: String,
    val minecraft: String,
    val loader: String,
    val loaderVersion: String?,
    val files: List<PackEntry>,
) {
    /** The game as one `1.21 neoforge 20.4.165` line; a vanilla loader is left out. */
    val game: String get() = listOfNotNull(minecraft, loader.takeUnless { it == "vanilla" }, loaderVersion).joinToString(" ")

    companion object {
        // Takes the game fields straight from the manifest and turns each manifest file into a
        // PackEntry by path, sha1, project and title, keeping the manifest's file order.
        fun of(label: String, m: SharedManifest) = PackVersionFiles(
            label = label,
            minecraft = m.minecraft,
            loader = m.loader,
            loaderVersion = m.loaderVersion,
            files = m.files.map { PackEntry(it.path, it.sha1, it.project, it.title) },
        )
    }
}
