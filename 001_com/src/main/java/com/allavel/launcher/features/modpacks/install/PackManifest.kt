package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.net.launcherJson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable

/**
 * The locked-pack manifest written next to a pack's install as `.allavel/modpack.json`.
 *
 * It records, per file, where it came from (so a Modrinth download can be diffed against
 * the provider), its sha1, and whether it is an override.
 *
 * [read] returns `null` for a missing, oversized or malformed manifest instead of failing.
 * [write] is a write-then-atomic-rename.
 */
@Serializable
data class PackManifest(
    val version: Int = 1,
    /** Every file the install owns: provider downloads, manual files, and overrides. */
    val files: List<PackFile> = emptyList(),
) {
    /**
     * Defensively scrubs what [read] got off disk.
     *
     * An entry is dropped when its path has no key ([PackPaths.key] returns `null`), is
     * protected ([PackPaths.isProtectedKey]), its hash is not 40 hex, or its path duplicates
     * an already-kept one. A project ref not matching `MODRINTH|CURSEFORGE:id` is cleared.
     * Returns `this` when every entry survives unchanged.
     */
    fun validated(): PackManifest {
        val seen = HashSet<String>()
        val kept = files.mapNotNull { f ->
            val key = PackPaths.key(f.path) ?: return@mapNotNull null
            val sha1 = f.sha1.lowercase()
            if (PackPaths.isProtectedKey(key)) return@mapNotNull null
            // The hash is lowercased before matching, so uppercase hex is kept and stored
            // lowercase.
            if (!sha1.matches(SHA1)) return@mapNotNull null
            // Runs only after the earlier checks pass, so a rejected entry never claims a key. Of
            // two paths with the same key, the first one kept wins.
            if (!seen.add(key)) return@mapNotNull null
            val project = f.project?.takeIf { it.matches(PROJECT) }
            f.copy(sha1 = sha1, project = project)
        }
        // Data-class equality compares every field, so `this` comes back only when no entry was
        // dropped and no hash or project ref changed.
        return if (kept == files) this else copy(files = kept)
    }

    companion object {
        const val DIR = ".allavel"
        private const val FILE = "modpack.json"

        /** Manifests larger than this are not read. */
        private const val MAX_BYTES = 16L * 1024 * 1024

        private val SHA1 = Regex("""^[0-9a-f]{40}$""")

        /** `MODRINTH:AbCdEf12` / `CURSEFORGE:123456` — anything else is dropped. */
        private val PROJECT = Regex("""^(MODRINTH|CURSEFORGE):[A-Za-z0-9]{1,32}$""")

        /**
         * A Modrinth version-file URL carries the project id (`/data/<project>/versions/`).
         * Only a strict id shape ever becomes a `MODRINTH:<id>` ref — anything else records
         * the file without a project.
         */
        private val MODRINTH_CDN = Regex("""^https://cdn\.modrinth\.com/data/([A-Za-z0-9]{1,32})/versions/""")

        fun file(gameDir: Path): Path = gameDir.resolve(DIR).resolve(FILE)

        /** Parses the manifest, or `null` when it is missing, too large or malformed. */
        fun read(gameDir: Path): PackManifest? {
            val file = gameDir.resolve(DIR).resolve(FILE)
            if (!Files.isRegularFile(file)) return null
            // Checked before reading, so an oversized file is never loaded into memory.
            if (Files.size(file) > MAX_BYTES) return null
            // Read and parse errors both become `null` rather than propagating.
            return runCatching {
                launcherJson.decodeFromString(serializer(), Files.readString(file))
            }.getOrNull()?.validated()
        }

        /** Writes the manifest crash-safely (temp file + atomic rename). */
        fun write(gameDir: Path, manifest: PackManifest) {
            val file = gameDir.resolve(DIR).resolve(FILE)
            Files.createDirectories(file.parent)
            // The temp file sits in the same directory so that ATOMIC_MOVE stays on one
            // filesystem.
            val tmp = file.resolveSibling("$FILE.tmp")
            Files.writeString(tmp, launcherJson.encodeToString(serializer(), manifest))
            Files.move(
                tmp,
                file,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }

        /** The manifest form of a provider's project: `<PROVIDER>:<projectId>`. */
        fun key(provider: ContentProvider, projectId: String): String =
            "${provider.name}:$projectId"

        /** The `MODRINTH:<id>` / `CURSEFORGE:<id>` ref of a planned download, when known. */
        fun projectKey(download: PlannedDownload): String? {
            download.identity?.let { return key(it.provider, it.ref.projectId) }
            // Without an identity, only a Modrinth CDN URL yields a ref. Any other URL records no
            // project.
            val modrinthId = MODRINTH_CDN.find(download.url)?.groupValues?.get(1)
            return modrinthId?.let { key(ContentProvider.MODRINTH, it) }
        }

        /**
         * Composes the manifest for a fresh lock: the plan's downloads and manual files
         * (with their providers) plus the overrides that actually exist on disk (bytes
         * hashed here).
         */
        fun of(
            plan: ModpackPlan,
            manual: List<ManualFile>,
            overrides: Collection<String>,
            gameDir: Path,
        ): PackManifest {
            val files = LinkedHashMap<String, PackFile>()
            // Later sources overwrite earlier ones on the same path, so an override beats a manual
            // file, which beats a download. LinkedHashMap keeps each path's first insertion
            // position.
            plan.downloads.forEach { d ->
                files[d.path] = PackFile(d.path, d.sha1.lowercase(), projectKey(d))
            }
            manual.forEach { f ->
                val sha1 = f.sha1?.lowercase() ?: return@forEach // files without a known hash are not locked
                files[f.path] = PackFile(f.path, sha1, f.identity?.let { key(it.provider, it.ref.projectId) })
            }
            // Listed overrides that are absent or not regular files are skipped.
            overrides.distinct().forEach { rel ->
                val file = gameDir.resolve(rel)
                if (Files.isRegularFile(file)) {
                    files[rel] = PackFile(rel, Hashing.hashFile(file, "SHA-1").lowercase(), override = true)
                }
            }
            // The map dedups raw paths only. Paths that differ but share a key are collapsed here.
            return PackManifest(files = files.values.toList()).validated()
        }
    }
}
