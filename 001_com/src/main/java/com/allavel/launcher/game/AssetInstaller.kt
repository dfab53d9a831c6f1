package com.allavel.launcher.game

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.game.model.AssetIndex
import com.allavel.launcher.game.model.AssetIndexRef
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches vanilla **assets** and lays them out in the shape the game expects, deduped by hash.
 *
 * Layout (modern):
 *  - `index.json` → saved to `assets/indexes/<id>.json`
 *  - objects     → content-addressed at `assets/objects/<ab>/<hash>`
 *  - `virtual` / `map_to_resources` indexes are ALSO materialized under
 *    `assets/virtual/<id>` (or `<gameDir>/resources`) so `--assetsDir` can point there,
 *    done by copying.
 *
 * Downloads go through [Downloader] with a sha1 checksum.
 */
class AssetInstaller(
    private val paths: LauncherPaths,
    private val downloader: Downloader,
) {
    /** Shared, content-addressed object store. */
    fun getObjectsDir(): Path = paths.assets.resolve("objects")

    /** Download the index JSON (id + url + sha1 come from the already-resolved version.json). */
    suspend fun ensureIndex(ref: AssetIndexRef): AssetIndex {
        // The id is checked before it becomes a filename, so an id containing path separators is
        // rejected with IOException before anything is written.
        val file = paths.assets.resolve("indexes").resolve("${requireSafeId(ref.id)}.json")
        downloader.download(
            DownloadRequest(ref.url, file, Checksum.sha1(ref.sha1), ref.size),
        )
        // The file is parsed only after the download returns, so it has passed the sha1 check. The
        // read blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            launcherJson.decodeFromString(AssetIndex.serializer(), Files.readString(file))
        }
    }

    /** The on-disk path of one object by its hash (`objects/<ab>/<hash>`). */
    fun objectPath(hash: String): Path {
        val h = requireHash(hash)
        // requireHash guarantees exactly 40 hex characters, so taking the first two is always in
        // range. Lowercasing gives an upper-case and a lower-case spelling of one hash the same
        // path.
        return getObjectsDir().resolve(h.substring(0, 2)).resolve(h)
    }

    /**
     * Work list: one request per *distinct* hash (many logical assets share a hash).
     */
    fun objectRequests(index: AssetIndex): List<DownloadRequest> =
        index.objects.values
            .distinctBy { it.hash }
            .map { obj ->
                val h = requireHash(obj.hash)
                // The object's name is its own sha1, so the URL, the destination and the checksum
                // all come from the one validated string.
                DownloadRequest(
                    url = RESOURCES_URL + h.substring(0, 2) + "/" + h,
                    target = objectPath(h),
                    checksum = Checksum.sha1(h),
                    size = obj.size.toLong(),
                )
            }

    /**
     * After all objects are present, materialize the legacy layout if the index needs it, and
     * return the directory `--assetsDir` should point at.
     *
     * - `map_to_resources` → copy into `<gameDir>/resources`.
     * - `virtual`          → copy into `<assetsRoot>/virtual/<indexId>`.
     * - otherwise (modern) → the shared `assets/` root itself.
     *
     * Files are skipped when the destination already has the right size.
     */
    suspend fun finalizeLayout(indexId: String, index: AssetIndex, gameDir: Path): Path =
        withContext(Dispatchers.IO) {
            // If an index sets both flags, mapToResources wins. A modern index returns early and
            // copies nothing.
            val target = when {
                index.mapToResources -> gameDir.resolve("resources")
                index.virtual -> paths.assets.resolve("virtual").resolve(requireSafeId(indexId))
                else -> return@withContext paths.assets
            }
            for ((name, obj) in index.objects) {
                // The *logical* asset path is archive-derived (e.g. "minecraft/sounds/...") and was
                // not shape-checked when the index was fetched — so it MUST NOT get the same blind
                // trust as a content hash. Confine it under `target` or reject the install.
                val dst = Archives.safeResolve(target, name)
                // A destination with the expected size is kept as is. Its content is not compared,
                // so reruns skip copies already made.
                if (Files.isRegularFile(dst) && Files.size(dst) == obj.size.toLong()) continue
                Files.createDirectories(dst.parent)
                // All objects must already be downloaded; a missing source fails the copy.
                // REPLACE_EXISTING overwrites a leftover file of the wrong size.
                Files.copy(objectPath(obj.hash), dst, StandardCopyOption.REPLACE_EXISTING)
            }
            target
        }

    companion object {
        /** Base URL for asset objects. */
        const val RESOURCES_URL = "https://resources.download.minecraft.net/"

        /**
         * Anchored on both ends, so it accepts exactly 40 hex characters in either case and
         * nothing more.
         */
        private val SHA1 = Regex("^[0-9a-fA-F]{40}$")

        /**
         * Asset hashes become cache filenames + URL segments. Verify the 40-hex SHA-1 shape here so a
         * tampered/compromised index (which we don't otherwise trust shape on) can't smuggle a path
         * like `../../x` into [objectPath] / [Downloader].
         */
        fun requireHash(hash: String): String {
            if (!SHA1.matches(hash)) {
                // The echoed value is cut to 80 characters so a huge input cannot bloat the
                // message.
                throw IOException("Invalid asset object hash \"${hash.take(80)}\"")
            }
            return hash.lowercase()
        }

        /** The asset *index id* becomes a `<id>.json` cache filename and a `virtual/<id>` dir segment. */
        fun requireSafeId(id: String): String {
            if (!SafePaths.isSafeFileName(id)) {
                throw IOException("Invalid asset index id \"${id.take(80)}\"")
            }
            return id
        }
    }
}
