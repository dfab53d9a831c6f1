package com.allavel.launcher.game

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.loaders.FabricLikeInstaller
import com.allavel.launcher.game.loaders.ForgeLikeInstaller
import com.allavel.launcher.game.loaders.LoaderInstallRegistry
import com.allavel.launcher.game.loaders.LoaderType
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Installs a game version with its loader and gathers everything needed to launch it.
 */
class GameInstaller(
    private val paths: LauncherPaths,
    private val platform: PlatformInfo,
    private val versions: VersionRepository,
    private val assets: AssetInstaller,
    private val javaRuntimes: JavaRuntimeManager,
    private val downloader: Downloader,
    private val fabricLike: FabricLikeInstaller,
    private val forgeLike: ForgeLikeInstaller,
    private val linkCopies: () -> Boolean = { false },
    private val loaderInstalls: LoaderInstallRegistry = LoaderInstallRegistry(paths),
) {
    private val log = LoggerFactory.getLogger(GameInstaller::class.java)
    // One lock per game version, loader and loader version, so the same install never runs twice at once.
    private val locks = ConcurrentHashMap<String, Mutex>()

    // Runs under the spec's lock. Order: metadata, Java, loader, libraries and jar, logging
    // config, then assets.
    suspend fun prepare(
        spec: GameSpec,
        gameDir: Path,
        javaOverride: Path? = null,
        onProgress: (InstallProgress) -> Unit = {},
        onInstallerOutput: (String) -> Unit = {},
    ): PreparedGame = lockFor(spec).withLock {
        onProgress(InstallProgress(InstallStage.METADATA, detail = spec.minecraftVersion))
        val vanilla = versions.ensureVanilla(spec.minecraftVersion)

        // 1. Java runtime for the base game (also used as the loader installer's Java).
        onProgress(InstallProgress(InstallStage.JAVA, 0f))
        // Unlike installVersion, the runtime is fetched before the loader step, even when the
        // loader is already installed.
        val vanillaJava = javaOverride ?: javaRuntimes.ensureRuntime(vanilla.javaVersion) {
            onProgress(InstallProgress(InstallStage.JAVA, it.fraction, it))
        }

        // 2. Resolve the loader (installed on demand).
        val loaderVersionId = installLoader(
            spec = spec,
            vanillaJava = { vanillaJava },
            requireProducedList = false,
            onProgress = onProgress,
            onInstallerOutput = onInstallerOutput,
        )

        // 3. Merge the loader profile over vanilla, pinning the Java runtime to what it needs.
        val resolved = versions.resolve(loaderVersionId)
        // An override always wins. A second runtime is fetched only when the merged profile asks
        // for a different Java version than vanilla.
        val java = javaOverride
            ?: if (resolved.merged.javaVersion == vanilla.javaVersion) vanillaJava
            else javaRuntimes.ensureRuntime(resolved.merged.javaVersion) {
                onProgress(InstallProgress(InstallStage.JAVA, it.fraction, it))
            }

        // 4. Libraries + the client jar.
        val libraries = downloadLibrariesAndJar(resolved, onProgress)

        // 5. Client logging config. `file.id` comes from the version JSON and becomes a file name,
        //    so it is checked first.
        val logging = resolved.merged.logging?.client
        val logConfig = logging?.let {
            paths.assets.resolve("log_configs")
                .resolve(AssetInstaller.requireSafeId(it.file.id))
        }
        // logConfig is non-null exactly when logging is. Both checks only allow the smart cast.
        if (logging != null && logConfig != null) {
            downloader.download(
                DownloadRequest(logging.file.url, logConfig, Checksum.sha1(logging.file.sha1), logging.file.size)
            )
        }

        // 6. Assets: index, objects, then the layout for this game directory.
        val indexRef = resolved.merged.assetIndex
            ?: throw IOException("Version ${resolved.id} has no asset index")
        onProgress(InstallProgress(InstallStage.ASSETS, 0f))
        val index = assets.ensureIndex(indexRef)
        downloader.downloadAll(assets.objectRequests(index)) {
            onProgress(InstallProgress(InstallStage.ASSETS, it.fraction, it))
        }
        onProgress(InstallProgress(InstallStage.FINALIZING))
        // The layout is built only after every object has downloaded.
        val gameAssets = assets.finalizeLayout(indexRef.id, index, gameDir)

        return PreparedGame(
            version = resolved,
            java = java,
            classpath = (libraries.filter { it.kind == ResolvedLibrary.Kind.CLASSPATH }.map { it.file } +
                listOf(paths.versionJar(resolved.jarId))).distinct(),
            nativeJars = libraries.filter { it.kind == ResolvedLibrary.Kind.NATIVES },
            assetIndexName = indexRef.id,
            gameAssets = gameAssets,
            logConfig = logConfig,
            logArgument = logging?.argument,
        )
    }

    /**
     * Installs the game's vanilla version and loader without fetching libraries or assets,
     * and returns the resolved version. Throws on failure.
     */
    suspend fun installVersion(
        spec: GameSpec,
        javaOverride: Path? = null,
        onProgress: (InstallProgress) -> Unit = {},
        onInstallerOutput: (String) -> Unit = {},
    ): ResolvedVersion = lockFor(spec).withLock {
        onProgress(InstallProgress(InstallStage.METADATA, detail = spec.minecraftVersion))
        val vanilla = versions.ensureVanilla(spec.minecraftVersion)
        // Java is only fetched when the loader installer actually needs it.
        val vanillaJava: suspend () -> Path = {
            javaOverride ?: run {
                onProgress(InstallProgress(InstallStage.JAVA, 0f))
                javaRuntimes.ensureRuntime(vanilla.javaVersion) {
                    onProgress(InstallProgress(InstallStage.JAVA, it.fraction, it))
                }
            }
        }
        val id = installLoader(
            spec = spec,
            vanillaJava = vanillaJava,
            requireProducedList = true,
            onProgress = onProgress,
            onInstallerOutput = onInstallerOutput,
        )
        // This is resolved after the loader install, so the loader profile is merged in.
        return versions.resolve(id)
    }

    /** Libraries a previously installed loader produced, if its generation has completed. */
    fun producedLibraries(versionId: String): List<String>? =
        forgeLike.producedLibraries(versionId)

    // Unset parts show up as "null" in the key. A Fabric-like meta id takes the place of the
    // loader id, so two metas for one loader type lock apart. Entries are never removed.
    private fun lockFor(spec: GameSpec): Mutex =
        locks.computeIfAbsent("${spec.minecraftVersion}|${spec.fabricMeta?.id ?: spec.loader.id}|${spec.loaderVersion}") {
            Mutex()
        }

    /**
     * Resolves the requested loader's version id, installing the loader on demand.
     *
     * With [requireProducedList], a reused Forge-like install only counts when its
     * produced-libraries list is recorded.
     */
    private suspend fun installLoader(
        spec: GameSpec,
        vanillaJava: suspend () -> Path,
        requireProducedList: Boolean,
        onProgress: (InstallProgress) -> Unit,
        onInstallerOutput: (String) -> Unit,
    ): String = when (spec.loader) {
        // Vanilla needs no install. Its version id is the game version.
        LoaderType.VANILLA -> spec.minecraftVersion

        LoaderType.FABRIC, LoaderType.QUILT -> {
            val loaderVersion = requireNotNull(spec.loaderVersion) { "${spec.loader.displayName} version is required" }
            // The meta must be for the same loader type. A Quilt spec with a Fabric meta is
            // rejected.
            val meta = requireNotNull(spec.fabricMeta?.takeIf { it.loader == spec.loader }) {
                "${spec.loader.displayName} needs a matching Fabric-like meta"
            }
            onProgress(InstallProgress(InstallStage.LOADER, detail = "${meta.displayName} $loaderVersion"))
            // Fabric-like installs have no produced-libraries list, so any found install is
            // accepted.
            reusableLoaderVersion(spec) { true }
                ?: fabricLike.install(meta, spec.minecraftVersion, loaderVersion)
                    .also { loaderInstalls.record(spec, it) }
        }

        LoaderType.FORGE, LoaderType.NEOFORGE -> {
            val loaderVersion = requireNotNull(spec.loaderVersion) { "${spec.loader.displayName} version is required" }
            // prepare passes requireProducedList = false, so any recorded Forge-like install is
            // reused there. installVersion demands the produced-libraries list.
            reusableLoaderVersion(spec) {
                !requireProducedList || forgeLike.producedLibraries(it) != null
            } ?: run {
                // Vanilla libraries and jar are put in place before the installer runs.
                val vanillaResolved = versions.resolve(spec.minecraftVersion)
                downloadLibrariesAndJar(vanillaResolved, onProgress)
                // Java is requested only after the vanilla files are in place. In installVersion a
                // reused loader never triggers a runtime download.
                val java = vanillaJava()
                onProgress(InstallProgress(InstallStage.LOADER, detail = "${spec.loader.displayName} $loaderVersion"))
                // The installer runs with the console Java executable.
                forgeLike.install(spec.loader, spec.minecraftVersion, loaderVersion, javaRuntimes.consoleExecutable(java), onInstallerOutput)
                    .also { loaderInstalls.record(spec, it) }
            }
        }
    }

    /**
     * The pinned installed version id when its version JSON exists and [accept] allows it,
     * otherwise a recorded install found by the registry.
     */
    private fun reusableLoaderVersion(spec: GameSpec, accept: (String) -> Boolean): String? {
        // A pinned id is used only if its version JSON exists and passes accept. Otherwise the
        // registry lookup decides, with the same accept rule.
        spec.installedVersionId?.let { pinned ->
            if (Files.isRegularFile(paths.versionJson(pinned)) && accept(pinned)) {
                // Record a plausible pinned install so the registry knows about it.
                if (loaderInstalls.plausible(spec, pinned)) loaderInstalls.record(spec, pinned)
                return pinned
            }
        }
        return loaderInstalls.find(spec, accept)
    }

    /**
     * Downloads every library jar plus the client jar.
     */
    private suspend fun downloadLibrariesAndJar(
        resolved: ResolvedVersion,
        onProgress: (InstallProgress) -> Unit,
    ): List<ResolvedLibrary> {
        val resolver = LibraryResolver(paths.libraries, platform)
        val libraries = resolver.resolve(resolved.merged.libraries)

        // Libraries without a download must already be on disk.
        val missingLocal = libraries.filter { it.download == null && !Files.isRegularFile(it.file) }
        // This fails before any download starts, so a broken loader install fetches nothing. For
        // example, a Forge-generated jar that was deleted ends up here.
        if (missingLocal.isNotEmpty()) {
            throw IOException(
                "Missing generated libraries for ${resolved.id}: " +
                    missingLocal.joinToString { it.coordinate.toString() } +
                    ". Reinstall the loader."
            )
        }

        // Entries without a download were checked above and are already on disk.
        val requests = libraries.mapNotNull { it.download }.toMutableList()
        clientJarRequest(resolved)?.let { requests.add(it) }

        onProgress(InstallProgress(InstallStage.LIBRARIES, 0f))
        downloader.downloadAll(requests) {
            onProgress(InstallProgress(InstallStage.LIBRARIES, it.fraction, it))
        }
        return libraries
    }

    /**
     * The client jar download for this version, or null when the version has no client download
     * but its jar is already present.
     */
    private suspend fun clientJarRequest(resolved: ResolvedVersion): DownloadRequest? {
        val target = paths.versionJar(resolved.jarId)
        val client = resolved.merged.downloads?.get("client")
        if (client == null) {
            // A version with no client download reuses a jar already on disk, and nothing is
            // downloaded for it.
            if (Files.isRegularFile(target)) return null
            throw IOException("Version ${resolved.id} has no client download and ${target.fileName} is missing")
        }
        // A version with its own jar id starts from the vanilla jar when that has the expected size;
        // the returned request still verifies the SHA-1.
        val vanillaJar = paths.versionJar(resolved.rootId)
        // Seeding happens only for a separate jar id whose target is still absent. An existing
        // target is left for the SHA-1 check to judge.
        if (resolved.jarId != resolved.rootId && !Files.exists(target) && Files.isRegularFile(vanillaJar)) {
            val size = Files.size(vanillaJar)
            // With no size in the metadata, nothing is seeded and the jar is fetched in full.
            if (client.size != null && size == client.size) {
                withContext(Dispatchers.IO) {
                    Files.createDirectories(target.parent)
                    // Files.copy without REPLACE_EXISTING throws if the target appears between the
                    // exists check and here.
                    if (linkCopies()) Files.createLink(target, vanillaJar) else Files.copy(vanillaJar, target)
                }
            }
        }

        return DownloadRequest(client.url, target, Checksum.sha1(client.sha1), client.size)
    }
}
