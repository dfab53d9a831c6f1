package com.allavel.launcher.game.official

import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.game.LibraryResolver
import com.allavel.launcher.game.ResolvedVersion

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies an already-installed version into the instance's own `.minecraft` directory:
 *
 *  - the version JSON(s), and the jars under `versions/`
 *  - every library the resolver selects for the loader members under `libraries/`, keeping the
 *    same relative paths as in the store
 *  - the extra libraries reported by [producedLibraries]
 *
 * The source is always the canonical cache under [LauncherPaths]; the target is the instance
 * directory. Existing files are never overwritten — a second run over the same instance leaves
 * everything untouched.
 */
class OfficialVersionSync(
    private val paths: LauncherPaths,
    private val platform: PlatformInfo,
    private val downloader: Downloader?,
    /** Relative `libraries/`-paths a resolved version (keyed by its own id, not its parent's) is known to need copied beyond what [LibraryResolver] selects locally. */
    private val producedLibraries: (String) -> List<String>? = { null },
) {
    /**
     * Ensures every selected library exists in the store, then copies the version files and
     * libraries for [resolved] (the fully inherited chain) into [minecraftDir].
     */
    suspend fun copy(
        resolved: ResolvedVersion,
        minecraftDir: Path,
        onProgress: (DownloadProgress) -> Unit = {},
    ): VersionSyncReport {
        val created = mutableListOf<Path>()
        var reused = 0
        val targetVersions = minecraftDir.resolve("versions")
        val targetLibraries = minecraftDir.resolve("libraries")

        val resolver = LibraryResolver(paths.libraries, platform)
        // The chain runs from the most derived version to the vanilla root, which is last. Only
        // the loader members contribute libraries. A single-member chain yields none.
        val loaderMembers = resolved.chain.dropLast(1) // everything but the vanilla root
        val loaderLibraries = loaderMembers.flatMap { resolver.resolve(it.libraries) }

        // Anything not in the store is downloaded first, so a sync from a cold cache still produces
        // a complete picture.
        val missing = loaderLibraries.filterNot { Files.isRegularFile(it.file) }
        // This fails before any download or copy starts, so an unrecoverable version leaves the
        // instance untouched.
        val unobtainable = missing.filter { it.download == null }
        if (unobtainable.isNotEmpty()) {
            throw IOException(
                "Missing generated libraries for ${resolved.id}: " +
                    unobtainable.joinToString { it.coordinate.toString() } +
                    ". Reinstall the loader.",
            )
        }
        // The downloader is only required when something is actually missing. A warm cache syncs
        // without one.
        if (missing.isNotEmpty()) {
            val target = downloader
                ?: throw IOException("Libraries for ${resolved.id} are not downloaded yet")
            // `mapNotNull` drops nothing here, because every missing entry was shown above to have
            // a download.
            target.downloadAll(missing.mapNotNull { it.download }, onProgress = onProgress)
        }

        withContext(Dispatchers.IO) {
            for (member in resolved.chain) {
                // The root is matched by identity with the last chain element, not by id. Only the
                // root is exempt from the empty jar placeholder.
                val isRoot = member === resolved.chain.last()
                val dir = targetVersions.resolve(member.id)
                copyIfAbsent(paths.versionJson(member.id), dir.resolve("${member.id}.json"), created).let {
                    if (it) reused++
                }
                val jarTarget = dir.resolve("${member.id}.jar")
                copyIfAbsent(paths.versionJar(member.id), jarTarget, created).let { if (it) reused++ }
                // A loader member without a client download has no jar of its own. Write an empty
                // placeholder so the per-instance `versions/<id>/<id>.jar` exists for it too.
                if (!isRoot && !Files.exists(jarTarget) && member.downloads?.get("client") == null) {
                    Files.createDirectories(jarTarget.parent)
                    Files.write(jarTarget, ByteArray(0))
                    created.add(jarTarget)
                }
            }
            // The loader's required libraries, at the exact relative paths its JVM arguments expect.
            for (library in loaderLibraries) {
                val relative = paths.libraries.relativize(library.file)
                // The relative path is passed as a string, so it is re-parsed against the target
                // root rather than mixed in from the store's path.
                val target = targetLibraries.resolve(relative.toString())
                copyIfAbsent(library.file, target, created).let { if (it) reused++ }
            }
            // Libraries reported by producedLibraries, which LibraryResolver does not select.
            for (member in loaderMembers) {
                for (relative in producedLibraries(member.id).orEmpty()) {
                    // Paths are normalized before the prefix check. For example, `../x` resolves
                    // outside `libraries/` and is skipped without error.
                    val source = paths.libraries.resolve(relative).normalize()
                    val target = targetLibraries.resolve(relative).normalize()
                    // Guard against path traversal out of either root.
                    if (!source.startsWith(paths.libraries.normalize())
                        || !target.startsWith(targetLibraries.normalize())
                    ) {
                        continue
                    }
                    copyIfAbsent(source, target, created).let { if (it) reused++ }
                }
            }
        }
        return VersionSyncReport(versionId = resolved.id, created = created, reused = reused)
    }

    /**
     * Copies [source] to [target] unless [target] already exists. Returns whether it was skipped
     * because it already existed. Missing sources are skipped silently.
     */
    private fun copyIfAbsent(source: Path, target: Path, created: MutableList<Path>): Boolean {
        // An existing target counts as reused even if it is an earlier placeholder.
        if (Files.exists(target)) return true
        // A missing source is neither created nor counted as reused.
        if (!Files.isRegularFile(source)) return false
        Files.createDirectories(target.parent)
        // Write to a sibling temp file and rename, so a crash never leaves a half-copied jar that a
        // later `Files.exists` check would mistake for a complete one.
        val temp = target.resolveSibling(target.fileName.toString() + ".allavel-tmp")
        // `REPLACE_EXISTING` clears a temp file left by an interrupted earlier run.
        Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING)
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        created.add(target)
        return false
    }
}
