package com.allavel.launcher.content

import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.instances.Instance

/**
 * Adaptateur mince exposant un [CurseForgeApi] via le
 * port interne [CfCatalog] de [CurseForgeSource].
 */
fun CurseForgeApi.asCatalog(): CfCatalog = object : CfCatalog {
    override suspend fun mod(id: Int) = this@asCatalog.mod(id)
    override suspend fun mods(ids: Collection<Int>) = this@asCatalog.mods(ids)
    override suspend fun file(modId: Int, fileId: Int) = this@asCatalog.file(modId, fileId)
    // The loader filter is sent only for mods. Other project types are queried with no loader.
    override suspend fun files(modId: Int, gameVersion: String?, instance: Instance, type: ProjectType) =
        this@asCatalog.files(
            modId = modId,
            gameVersion = gameVersion,
            modLoaderType = if (type == ProjectType.MOD) CurseForgeCompat.loaderOf(instance.loader) else null,
        ).data
    override suspend fun filesByIds(ids: Collection<Int>) = this@asCatalog.filesByIds(ids)
    // Results are keyed by each file's fingerprint. If two share one, the later entry wins.
    override suspend fun fingerprints(fingerprints: Collection<Long>) =
        this@asCatalog.fingerprints(fingerprints).associate { it.file.fileFingerprint to it.file }
    override suspend fun changelog(modId: Int, fileId: Int) = this@asCatalog.changelog(modId, fileId)
    // Requests one page of at most 50 files, with no game version or loader argument.
    override suspend fun recentFiles(modId: Int) =
        this@asCatalog.files(modId, pageSize = 50).data
}
