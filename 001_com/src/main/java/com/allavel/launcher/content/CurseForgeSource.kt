package com.allavel.launcher.content

import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.instances.Instance

/** Adapts the CurseForge client to the generic content contract. */
fun CurseForgeApi.asCatalog(): CfCatalog = object : CfCatalog {
    // Calls go through this@asCatalog because a bare call would resolve to this override and
    // recurse.
    override suspend fun mod(id: Int) = this@asCatalog.mod(id)
    override suspend fun mods(ids: Collection<Int>) = this@asCatalog.mods(ids)
    override suspend fun file(modId: Int, fileId: Int) = this@asCatalog.file(modId, fileId)
    override suspend fun files(
        modId: Int,
        gameVersion: String?,
        instance: Instance,
        type: ProjectType?,
    ) = this@asCatalog.files(
        modId,
        gameVersion,
        // The loader is only meaningful for mods; other content must not be
        // restricted by it.
        if (type == ProjectType.MOD) CurseForgeCompat.loaderOf(instance.loader) else null,
    ).data

    override suspend fun filesByIds(ids: Collection<Int>) = this@asCatalog.filesByIds(ids)
    // Keyed by each match's file fingerprint; if two matches share one, the last wins.
    override suspend fun fingerprints(fingerprints: Collection<Long>) =
        this@asCatalog.fingerprints(fingerprints).associate { it.file.fileFingerprint to it.file }
    override suspend fun changelog(modId: Int, fileId: Int) = this@asCatalog.changelog(modId, fileId)
    // First page only, up to 50 files, with no version or loader filter.
    override suspend fun recentFiles(modId: Int) =
        this@asCatalog.files(modId, pageSize = 50).data
}
