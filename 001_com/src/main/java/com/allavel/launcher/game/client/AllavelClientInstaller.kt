package com.allavel.launcher.game.client

import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.content.ModPlatform
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.net.fetchSha1Sidecar
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.loaders.LoaderMetaApi
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns a [ClientBuild] into something to launch, two ways:
 *
 *  • **Fabric** — the bundled jar is extracted and added to the launch classpath, with the
 *    Fabric API downloaded when the instance does not already have one. See [prepare] and
 *    [fabricLoaderFor].
 *  • **Forge / NeoForge** — the bundled jar is extracted into our own managed **maven tree**
 *    (`com/allavel/enzonicclient/<ver>/`), or handed over directly for mod-folder injection.
 *    See [prepareClient] and [loaderVersionFor].
 */
class AllavelClientInstaller(
    private val paths: LauncherPaths,
    private val http: HttpClient,
    private val downloader: Downloader,
    private val loaderMeta: com.allavel.launcher.game.loaders.LoaderMetaApi,
) {
    private val log = LoggerFactory.getLogger(AllavelClientInstaller::class.java)

    /** The directory where the client jar is extracted, keyed by Minecraft version. */
    fun managedDir(minecraftVersion: String): Path =
        paths.root.resolve("managed").resolve("allavel-client").resolve(minecraftVersion)

    /**
     * Only Fabric is keyed by Minecraft version alone; other loaders add the loader, so they never
     * share a directory, or its pruning, with the Fabric build of the same version.
     */
    fun managedDir(build: ClientBuild): Path = if (build.isFabric()) managedDir(build.minecraftVersion)
    else managedDir("${build.minecraftVersion}-${build.loader}")

    /**
     * Prepare the client for launch and describe how to hand it to the game. One entry point for
     * every loader, so callers do not have to know which mechanism is in use.
     */
    suspend fun prepareClient(build: ClientBuild, gameDir: Path): PreparedClient {
        if (build.isFabric()) {
            return PreparedClient(jars = prepare(build, gameDir))
        }

        // Other loaders get the jar as a maven artifact whose version is derived from its hash.
        val root = managedDir(build).resolve("maven")
        // The first 12 hex digits of the SHA-256, lowercased: a hash starting "ABCDEF0123456789"
        // gives version "abcdef012345". A different jar gets a different version directory, which
        // removeOtherVersions can then prune.
        val version = build.sha256.take(12).lowercase()
        val artifact = root.resolve("com").resolve("allavel").resolve("enzonicclient")
        val jar =
            withContext(Dispatchers.IO) {
                // The file name follows the maven layout artifactId-version.jar. Older versions
                // are pruned only after extraction succeeded.
                extractClientJar(build, artifact.resolve(version), fileName = "enzonicclient-$version.jar")
                    .also { removeOtherVersions(artifact, keep = version) }
            }

        // Mod-folder injection hands the jar over directly instead of through the maven tree.
        if (build.fmlInjection == "modFolders") {
            // The entry carries the absolute path, so it does not depend on the game's working
            // directory.
            return PreparedClient(jars = listOf(jar),
                fmlModFolders = "enzonicclient%%${jar.toAbsolutePath()}")
        }

        return PreparedClient(
            jars = listOf(jar),
            mavenRoot = root,
            mavenCoordinate = "com.allavel:enzonicclient:$version",
        )
    }

    /**
     * Delete every version directory under [artifactDir] other than [keep]. Best-effort: a running
     * game may still hold files in an older one open, so a failed delete must not fail the install.
     */
    private fun removeOtherVersions(artifactDir: Path, keep: String) {
        // If the listing fails, for example because the directory is missing, nothing is deleted.
        val stale =
            runCatching {
                    Files.list(artifactDir).use { s ->
                        s.filter { Files.isDirectory(it) && it.fileName.toString() != keep }.toList()
                    }
                }
                .getOrDefault(emptyList())
        for (dir in stale) {
            runCatching {
                    // Reverse order deletes children before their parents, since a non-empty
                    // directory cannot be deleted. A directory left half-deleted is retried on the
                    // next install.
                    Files.walk(dir).use { s ->
                        s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
                    }
                }
                .onFailure { log.debug("Keeping {} for now (in use?): {}", dir.fileName, it.toString()) }
        }
    }

    /**
     * Make sure the client and (if needed) the Fabric API are present, and return the extra
     * classpath entries to add to the Fabric launch.
     */
    suspend fun prepare(build: ClientBuild, gameDir: Path): List<Path> {
        val dir = managedDir(build.minecraftVersion)
        val clientJar = withContext(Dispatchers.IO) { extractClientJar(build, dir) }
        val extra = mutableListOf(clientJar)

        // The client jar already nests the Fabric API.
        if (build.nestsFabricApi) return extra

        // The instance already has a Fabric API installed; don't add a second copy.
        if (withContext(Dispatchers.IO) { instanceHasFabricApi(gameDir) }) return extra

        val version = build.fabricApiVersion
        val url = "https://maven.fabricmc.net/net/fabricmc/fabric-api/fabric-api/$version/fabric-api-$version.jar"
        // The Fabric API jar shares the client's directory but survives pruning, which only
        // matches names starting "enzonicclient-".
        val target = dir.resolve("fabric-api-$version.jar")

        // Without a published SHA-1 only an already present file can be used.
        val expected = http.fetchSha1Sidecar(url)
        // When this passes, expected is null only if a file is already at target, and the request
        // then carries no SHA-1.
        if (expected == null && !Files.isRegularFile(target)) {
            throw java.io.IOException("Could not get the SHA-1 of Fabric API $version from maven.fabricmc.net")
        }
        downloader.download(DownloadRequest(url, target, checksum = expected))
        extra.add(target)
        return extra
    }

    /**
     * The Fabric Loader to run [build] with: the first *stable* version Fabric Meta lists that is at
     * least [ClientBuild.minFabricLoader]; if Meta is unreachable or offers none, the newest
     * locally-installed loader for this Minecraft version that still meets the minimum.
     */
    suspend fun fabricLoaderFor(build: ClientBuild): String {
        val online = runCatching { loaderMeta.versions(build.fabricMeta, build.minecraftVersion) }.getOrNull()
        // The return inside let leaves fabricLoaderFor. Meta's list order decides which qualifying
        // stable version wins.
        online?.firstOrNull { it.stable && meetsMinimum(it.version, build.minFabricLoader) }
            ?.let { return it.version }

        val prefix = "fabric-loader-"
        val local =
            withContext(Dispatchers.IO) {
                // No versions directory means no local candidates, which ends in the error below.
                if (!Files.isDirectory(paths.versions)) return@withContext emptyList()
                Files.list(paths.versions).use { s ->
                    s.map { it.fileName.toString() }
                        .filter { it.startsWith(prefix) && it.endsWith("-${build.minecraftVersion}") }
                        .toList()
                }
            }
                .map { it.removePrefix(prefix).removeSuffix("-${build.minecraftVersion}") }
                .filter { meetsMinimum(it, build.minFabricLoader) }
                .maxWithOrNull { a, b -> LoaderMetaApi.compareLoaderVersions(a, b) }
                ?: throw UserFacingException(UiText.of(ClientStrings.noFabricLoader, build.minecraftVersion))
        return local
    }

    /**
     * Version of [loader] to use on this Minecraft version, from loader-meta. Prefers the build
     * loader-meta flags `recommended`, then `stable`, then the first one listed.
     */
    suspend fun loaderVersionFor(build: ClientBuild, loader: LoaderType = build.modLoader): String {
        val versions =
            runCatching { loaderMeta.versions(loader, build.minecraftVersion) }.getOrNull().orEmpty()
        // A Meta failure leaves an empty list, so picked is null and the error is thrown.
        val picked = versions.firstOrNull { it.recommended } ?: versions.firstOrNull { it.stable } ?: versions.firstOrNull()
        return picked?.version
            ?: throw UserFacingException(UiText.of(ClientStrings.noModLoader, loader.displayName, build.minecraftVersion))
    }

    /**
     * A blank minimum accepts every version.
     */
    private fun meetsMinimum(version: String, minimum: String): Boolean =
        minimum.isBlank() || LoaderMetaApi.compareLoaderVersions(version, minimum) >= 0

    /**
     * Extract the bundled client for [build] into [dir] as [fileName]. Idempotent on the hash and
     * serialised per directory. Older client jars in [dir] are removed best-effort afterwards,
     * since a running game may still hold them open.
     */
    private fun extractClientJar(
        build: ClientBuild,
        dir: Path,
        fileName: String = managedFileName(build),
    ): Path =
        synchronized(lockFor(dir)) {
            val target = dir.resolve(fileName)

            // Content addressing makes this sound: a file with the expected hash IS the right
            // build, so there is nothing to replace and therefore nothing to fail on.
            if (Files.isRegularFile(target) &&
                Hashing.hashFile(target, "SHA-256").equals(build.sha256, ignoreCase = true)
            ) {
                // Pruning also runs on a hit, so jars left by an earlier failed delete get another
                // try.
                removeOtherClientJars(dir, keep = target)
                return@synchronized target
            }

            // The temp file sits in the same directory as the target so ATOMIC_MOVE stays within
            // one file system; a move across file systems cannot be atomic.
            Files.createDirectories(dir)
            // Unique per process and call, so concurrent installers never share a temp file.
            val tmp = dir.resolve(".${target.fileName}.${ProcessHandle.current().pid()}.${System.nanoTime()}.tmp")
            try {
                // The leading slash makes the path absolute on the classpath; ClientCatalog only
                // anchors the lookup.
                val stream = ClientCatalog::class.java
                    .getResourceAsStream("/allavel-client/${build.file}")
                    ?: throw java.io.IOException(
                        "Bundled Allavel Client jar ${build.file} is missing from the application",
                    )
                stream.use { Files.copy(it, tmp, StandardCopyOption.REPLACE_EXISTING) }

                // Verify the extracted bytes before they are moved into place.
                val actual = Hashing.hashFile(tmp, "SHA-256")
                if (!actual.equals(build.sha256, ignoreCase = true)) {
                    throw java.io.IOException("Allavel Client jar ${build.file} failed SHA-256 " +
                        "verification (expected ${build.sha256}, got $actual)")
                }
                // Runs only after the hash check; on any exception the finally block deletes the
                // temp file and pruning is skipped.
                moveIntoPlace(tmp, target, expectedSha256 = build.sha256)
            } finally {
                // Whatever happened, the temp file must not be left behind.
                runCatching { Files.deleteIfExists(tmp) }
            }
            // Older jars are removed only once the new one is in place.
            removeOtherClientJars(dir, keep = target)
            log.info("Extracted {} to {}", target.fileName, dir)
            target
        }

    /**
     * Put [tmp] on [target], tolerating a file another process is holding open at this instant.
     *
     * Each failed attempt checks whether [target] already exists with the expected hash and accepts
     * it if so; otherwise it waits a little longer before the next attempt.
     */
    private fun moveIntoPlace(tmp: Path, target: Path, expectedSha256: String) {
        var last: IOException? = null
        // Sleeps grow 250, 500, then 750 ms, with none after the fourth attempt, so at most 1.5 s
        // of waiting.
        repeat(MOVE_ATTEMPTS) { attempt ->
            try {
                Files.move(
                    tmp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
                return
            } catch (e: IOException) {
                last = e
                // The file exists and checks out against its own expected content.
                if (Files.isRegularFile(target) &&
                    runCatching {
                        // A file that cannot be hashed counts as a mismatch, so the loop retries
                        // instead of failing.
                        Hashing.hashFile(target, "SHA-256").equals(expectedSha256, ignoreCase = true)
                    }
                        .getOrDefault(false)
                ) return
                if (attempt + 1 < MOVE_ATTEMPTS) Thread.sleep(MOVE_RETRY_MS * (attempt + 1))
            }
        }
        // The last move error is kept as the cause.
        throw java.io.IOException(
            "Could not put the Allavel Client in place (${target.fileName}); another program " +
                "may be using it. Close other running games and try again.",
            last,
        )
    }

    /** Drop every enzonicclient-*.jar left by earlier builds; best-effort, see [extractClientJar]. */
    private fun removeOtherClientJars(dir: Path, keep: Path) {
        val stale =
            runCatching {
                    Files.list(dir).use { s ->
                        s.filter { it.fileName.toString().startsWith("enzonicclient-") && it != keep }.toList()
                    }
                }
                .getOrDefault(emptyList())
        for (old in stale) {
            // Can fail while the previous build's jar is still open in a running game.
            runCatching { Files.deleteIfExists(old) }
                .onFailure { log.debug("Keeping {} for now (in use?): {}", old.fileName, it.toString()) }
        }
    }

    /**
     * Keys are absolute, normalised path strings, so two spellings of one directory share a lock.
     * The map lives in the companion object, so every installer in this JVM shares it; separate
     * processes are kept apart only by the unique temp names.
     */
    private fun lockFor(dir: Path): Any = dirLocks.computeIfAbsent(dir.toAbsolutePath().normalize().toString()) { Any() }

    /**
     * Is a Fabric-platform "Fabric API" already installed on this instance?
     *
     * Structural, not a filename match: each jar's own mod metadata is read, so a renamed jar or an
     * API provided by another mod is still recognised.
     */
    fun instanceHasFabricApi(gameDir: Path): Boolean {
        val mods = gameDir.resolve("mods")
        if (!Files.isDirectory(mods)) return false
        val apiIds = setOf("fabric-api", "fabric", "quilted_fabric_api")
        // The directory stream is closed by use. Quilt mods count too, as does any mod that
        // provides fabric-api.
        return Files.list(mods).use { s ->
            s.filter { it.fileName.toString().endsWith(".jar") }
                .anyMatch { jar ->
                    ModMetadataReader.readOwn(jar).mods.any {
                        (it.platform == ModPlatform.FABRIC || it.platform == ModPlatform.QUILT) &&
                            (it.id in apiIds || "fabric-api" in it.provides)
                    }
                }
        }
    }

    companion object {
        private const val MOVE_ATTEMPTS = 4
        private const val MOVE_RETRY_MS = 250L

        /** One lock object per extraction directory. */
        private val dirLocks = ConcurrentHashMap<String, Any>()

        /** `enzonicclient-12.0.1.jar` + `abc12345…` becomes `enzonicclient-12.0.1-abc12345.jar`. */
        fun managedFileName(build: ClientBuild): String =
            "${build.file.removeSuffix(".jar")}-${build.sha256.take(8).lowercase()}.jar"
    }
}
