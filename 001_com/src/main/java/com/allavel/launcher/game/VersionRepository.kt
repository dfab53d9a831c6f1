package com.allavel.launcher.game

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.model.VersionJson
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads version JSONs from disk and reconciles them with Mojang's manifest. The manifest is only
 * consulted to fetch a version JSON from Mojang; everything else reads the version JSON on disk.
 */
class VersionRepository(
    private val paths: LauncherPaths,
    private val manifest: MojangVersionManifest,
    private val downloader: Downloader,
) {
    /** Reads a version JSON from disk, or null if it isn't present locally. */
    fun readLocal(id: String): VersionJson? {
        val file = paths.versionJson(id)
        if (!Files.isRegularFile(file)) return null
        // Malformed JSON throws here rather than returning null.
        return launcherJson.decodeFromString<VersionJson>(Files.readString(file))
    }

    /**
     * Ensures [id]'s version JSON is present on disk, downloading it from Mojang when the id is
     * listed in the manifest, and returns it. Ids not in the manifest must already be local.
     */
    suspend fun ensureVanilla(id: String): VersionJson {
        // If fetching the manifest fails, the id is treated as unlisted and only the local file is
        // used.
        val entry = runCatching { manifest.get() }.getOrNull()?.versions?.firstOrNull { it.id == id }
        if (entry != null) {
            downloader.download(
                DownloadRequest(entry.url, paths.versionJson(id), Checksum.sha1(entry.sha1)),
            )
        }
        return withContext(Dispatchers.IO) { readLocal(id) }
            ?: throw IOException("Minecraft version $id is not installed and is not in Mojang's version manifest")
    }

    /**
     * Resolves a version *family* starting at [id]: walks the `inheritsFrom` chain ([id] → parent →
     * …), ensures each id's JSON is present (auto-downloading vanilla ids from Mojang), and flattens
     * the family into one merged launch spec. A plain vanilla version resolves to itself.
     */
    suspend fun resolve(id: String): ResolvedVersion {
        val chain = mutableListOf<VersionJson>()
        var currentId: String? = id
        while (currentId != null) {
            val cid: String = currentId
            // This stops a loop such as A → B → A. It only works if each JSON's id matches the id
            // it was read under.
            if (chain.any { it.id == cid }) throw IOException("Circular inheritsFrom chain at $cid")
            // Local JSON is tried first, so ids that are not vanilla resolve from disk and never
            // touch the manifest. Only missing ids go to ensureVanilla.
            val version = withContext(Dispatchers.IO) { readLocal(cid) } ?: ensureVanilla(cid)
            chain.add(version)
            currentId = version.inheritsFrom
        }
        // The chain is ordered child first and root ancestor last.
        return ResolvedVersion(id, VersionMerger.flatten(chain), chain)
    }
}
