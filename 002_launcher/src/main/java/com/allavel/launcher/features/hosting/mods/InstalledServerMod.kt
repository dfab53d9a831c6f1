package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.features.serverpacks.ModSide
import com.allavel.launcher.features.serverpacks.SideReason

/**
 * One mod file installed on a hosted server, with its on-disk state, metadata and
 * resolved [side].
 *
 * Reuses [ContentFile] for the on-disk identity and enabled flag.
 *
 * @property file The on-disk file.
 * @property name Human display name.
 * @property version The mod's declared version when known; null otherwise.
 * @property modIds The mod ids the file declares; may be empty.
 * @property side Where this mod runs — see [ModSide].
 * @property sideReason How [side] was decided — see [SideReason].
 */
data class InstalledServerMod(
    val file: ContentFile,
    val name: String,
    val version: String?,
    val modIds: List<String>,
    val side: ModSide,
    val sideReason: SideReason,
) {
    /** On-disk filename — shortcut for `file.fileName`. */
    val fileName: String get() = file.fileName

    val enabled: Boolean get() = file.enabled

    /** True when [side] is [ModSide.CLIENT_ONLY]. */
    val clientOnly: Boolean get() = side == ModSide.CLIENT_ONLY
}
