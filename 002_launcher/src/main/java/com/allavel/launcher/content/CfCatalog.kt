package com.allavel.launcher.content

import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.instances.Instance

/** Le letture CurseForge di cui ha bisogno il provider dei contenuti. */
interface CfCatalog {
    /**
     * Implementations must supply every read except changelog and recentFiles, whose defaults
     * return null and an empty list.
     */
    suspend fun mod(id: Int): CfMod
    suspend fun mods(ids: Collection<Int>): List<CfMod>
    suspend fun file(modId: Int, fileId: Int): CfFile
    suspend fun files(modId: Int, gameVersion: String?, instance: Instance, type: ProjectType): List<CfFile>
    suspend fun filesByIds(ids: Collection<Int>): List<CfFile>
    suspend fun fingerprints(fingerprints: Collection<Long>): Map<Long, CfFile>

    /** Changelog di un file; `null` se non disponibile. */
    suspend fun changelog(modId: Int, fileId: Int): String? = null

    /** Versioni recenti di un progetto. */
    suspend fun recentFiles(modId: Int): List<CfFile> = emptyList()
}
