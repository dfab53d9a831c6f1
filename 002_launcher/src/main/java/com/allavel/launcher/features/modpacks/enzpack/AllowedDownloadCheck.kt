package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.core.curseforge.CurseForgeCompat

/**
 * [CurseForgeCompat]'s download allowlist, as a function value.
 */
internal class AllowedDownloadCheck(
    private val compat: CurseForgeCompat,
) : (String) -> Boolean {

    /**
     * True only when [compat] allows downloading from this URL.
     */
    override fun invoke(url: String): Boolean = compat.isAllowedDownload(url)
}
