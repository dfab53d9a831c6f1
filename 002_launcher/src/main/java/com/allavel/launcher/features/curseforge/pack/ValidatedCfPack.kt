/*
 * A CurseForge manifest plus the game version, loader, files and overrides prefix read from it.
 */
package com.allavel.launcher.features.curseforge.pack

import com.allavel.launcher.game.loaders.LoaderType

data class ValidatedCfPack(
    val manifest: CfManifest,
    val minecraftVersion: String,
    val loader: LoaderType,

    val loaderVersion: String?,

    val files: List<CfManifestFile>,

    val overridesPrefix: String,
) {
    /**
     * A blank or whitespace-only name falls back to a fixed label.
     */
    val name: String
        get() = manifest.name.ifBlank { "CurseForge pack" }
}
