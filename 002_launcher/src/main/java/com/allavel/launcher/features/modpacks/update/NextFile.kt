package com.allavel.launcher.features.modpacks.update

import androidx.compose.runtime.internal.StabilityInferred
import com.allavel.launcher.features.modpacks.install.PackFile

/**
 * One file of the version being installed, with the source it comes from.
 */
data class NextFile(
    val path: String,
    val sha1: String,
    val project: String? = null,
    val override: Boolean = false,
    val disabledWhenNew: Boolean = false,
    val source: Any? = null,
) {
    /** As a [PackFile], with the hash lowercased. */
    fun toPackFile(): PackFile = PackFile(path, sha1.lowercase(), project, override)
}
