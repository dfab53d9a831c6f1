package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modtools.ModToolsState
import com.allavel.launcher.features.safety.MalwareRules
import com.allavel.launcher.features.safety.safety
import com.allavel.launcher.game.java.JavaVersionProbe
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * Runs the mod compatibility checker over an instance's local mods and hands the report to the
 * UI before the game starts.
 *
 * The check reads every jar ([ModMetadataReader]), so it runs off the main thread and its result is
 * cached against the instance's current input set: a repeat launch over unchanged files costs
 * nothing. The cache is in-memory and per session — a fresh launcher re-checks once.
 */
class PreLaunchService(
    private val services: AppServices,
    private val state: JsonFileStore<ModToolsState>,
    private val main: CoroutineDispatcher = Dispatchers.Main,
) {
    private val log = LoggerFactory.getLogger(PreLaunchService::class.java)

    /** Metadata of jars already read, keyed by file name + size + mtime, plus when last seen.
     *  Kept across launches; entries expire after [KEEP_MS] unseen and are re-confirmed against
     *  the file system every [SEEN_REFRESH]. */
    private val jarCache =
        JsonFileStore(
            services.paths.cache.resolve("content").resolve("mod-metadata.json"),
            JarCacheFile.serializer(),
            launcherJson,
        ) { JarCacheFile() }

    /** Latest report per instance, keyed by a fingerprint of the inputs it was computed from. */
    private val reports = ConcurrentHashMap<String, Pair<String, List<ModProblem>>>()

    /** Resolved major version of each configured Java binary, keyed by path + executable mtime, so
     *  a binary is probed only once. */
    private val javaProbes = ConcurrentHashMap<String, Int>()

    private val _pending = MutableStateFlow<PendingCheck?>(null)

    /** Non-null while the checker's dialog is open for a launch held behind it. */
    val pending: StateFlow<PendingCheck?> = _pending.asStateFlow()

    /** Whether the check should run at all for [instanceId]. */
    fun shouldCheck(instanceId: String): Boolean {
        // The check is off when the beta feature is disabled, the instance opted out, the instance
        // is unknown, or it runs vanilla.
        if (!services.settings.current.isEnabled(BetaFeature.PRE_LAUNCH_CHECK)) return false
        if (instanceId in state.value.skipPreLaunch) return false
        val instance = services.instances.get(instanceId) ?: return false
        return instance.loader != LoaderType.VANILLA
    }

    /**
     * Runs the check and shows the dialog when there is anything to say; otherwise [proceed] runs
     * at once. A failed check is logged and ignored.
     */
    fun request(instanceId: String, proceed: () -> Unit) {
        services.scope.launch {
            val problems =
                try {
                    // An instance that no longer exists yields no problems, so the launch
                    // proceeds.
                    services.instances.get(instanceId)?.let { check(it) } ?: emptyList()
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: Exception) {
                    // Any other failure falls through to an empty list, which lets the launch go
                    // ahead.
                    log.warn("Pre-launch check of {} failed: {}", instanceId, e.toString())
                    emptyList()
                }
            if (problems.isEmpty()) {
                // proceed runs on the main dispatcher here, but launchAnyway calls it on whichever
                // thread invokes it.
                withContext(main) { proceed() }
            } else {
                _pending.value = PendingCheck(instanceId, problems, proceed)
            }
        }
    }

    /** Closes the dialog and holds the launch. */
    fun dismiss() {
        _pending.value = null
    }

    /** Runs the held launch despite the problems. */
    fun launchAnyway() {
        // Clearing pending before proceed closes the dialog first; a later call with nothing
        // pending returns without launching.
        val held = _pending.value ?: return
        _pending.value = null
        held.proceed()
    }

    /**
     * Stops checking one instance: record it, then either launch now or just close.
     */
    fun skipInstance(
        instanceId: String,
        launch: Boolean = true,
    ) {
        // The skip is recorded before the held launch is run or dropped.
        state.update { s -> s.copy(skipPreLaunch = s.skipPreLaunch + instanceId) }
        if (launch) launchAnyway() else dismiss()
    }

    fun includeInstance(instanceId: String) =
        state.update { s -> s.copy(skipPreLaunch = s.skipPreLaunch - instanceId) }

    /** Replaces the open dialog's problem list without re-prompting. */
    fun refreshPending(problems: List<ModProblem>) {
        // Has no effect when no dialog is open.
        _pending.value = _pending.value?.copy(problems = problems)
    }

    /**
     * Reads the instance's mods and returns the problems found. Cached: an unchanged input set
     * returns the previous answer without touching a jar.
     */
    suspend fun check(instance: Instance): List<ModProblem> =
        withContext(Dispatchers.IO) {
            val listing = listMods(instance)
            val launchOptions = services.settings.current.isEnabled(BetaFeature.LAUNCH_OPTIONS)
            val malwareScan = services.settings.current.isEnabled(BetaFeature.MALWARE_SCAN)
            val fingerprint =
                Hashing.hash(
                    buildString {
                            append(malwareScan).append('|')
                            append(instance.loader).append('|')
                            append(instance.minecraftVersion).append('|')
                            append(instance.loaderVersion).append('|')
                            append(instance.settings.javaPath).append('|')
                            // The Java major counts only while launch options are enabled,
                            // matching how javaStatus reads the same setting.
                            append(if (launchOptions) instance.settings.javaMajor else null).append('\n')
                            // The listing is sorted by name, so the same files always hash the
                            // same regardless of directory order.
                            listing.forEach { p ->
                                append(p.name).append('|')
                                    .append(Files.size(p)).append('|')
                                    .append(Files.getLastModifiedTime(p).toMillis()).append('\n')
                            }
                        }
                        .toByteArray(Charsets.UTF_8),
                    "SHA-256",
                )
            // A hit needs every field above to match, so toggling the malware scan or launch
            // options, changing versions or the Java path, or adding, removing or touching any jar
            // gives a new fingerprint and a full re-check.
            reports[instance.id]?.let { (fp, cached) -> if (fp == fingerprint) return@withContext cached }

            val files = metadata(listing)
            val java = javaStatus(instance, launchOptions)
            // The last argument holds only when launch options are on and no binary is pinned.
            val ruleProblems =
                PreLaunchRules.check(
                    CheckInput(
                        loader = instance.loader,
                        minecraftVersion = instance.minecraftVersion,
                        files = files,
                        java = java,
                        javaFixAllowed = launchOptions && instance.settings.javaPath.isNullOrBlank(),
                    ),
                )
            // Malware findings are listed ahead of rule findings.
            val problems = (if (malwareScan) malwareProblems(files) else emptyList()) + ruleProblems
            reports[instance.id] = fingerprint to problems
            log.info("Pre-launch check of {}: {} jars, {} problems", instance.id, files.size, problems.size)
            problems
        }

    /** Suspicious jars in the current set, plus the host finding when the machine itself looks
     *  infected. */
    private fun malwareProblems(files: List<ModFile>): List<ModProblem> {
        val engine =
            services.safety.scanner.let { scanner ->
                val verdicts = scanner.scan(files.map { it.path })
                files.mapNotNull { file ->
                    val findings = verdicts[file.path]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    ModProblem.SuspiciousJar(
                        mod = file.meta.mods.firstOrNull()?.name?.takeIf { it.isNotBlank() } ?: file.fileName,
                        fileName = file.fileName,
                        findings = findings,
                        fixes =
                            listOf(
                                ModFix.Quarantine(
                                    file.path,
                                    file.meta.mods.firstOrNull()?.name?.takeIf { it.isNotBlank() } ?: file.fileName,
                                    findings,
                                ),
                            ),
                    )
                }
            }
        val infected =
            MalwareRules.infectionMarkers(services.platform.os).let { markers ->
                val home = System.getProperty("user.home") ?: ""
                markers.takeIf { it.isNotEmpty() }?.let {
                    // Paths under the user's home are shown with ~ in place of the home directory.
                    listOf(ModProblem.InfectedSystem(paths = it.map { p -> p.toString().replace(home, "~") }))
                } ?: emptyList()
            }
        // The host finding comes before the per-jar findings.
        return infected + engine
    }

    private fun listMods(instance: Instance): List<Path> {
        val folder = services.content.folder(instance.id, ContentKind.MODS)
        // A missing mods folder still runs the rules, with an empty mod list.
        if (!Files.isDirectory(folder)) return emptyList()
        // Files.list is closed by use; only regular files ending in .jar, in any case, are kept.
        return Files
            .list(folder)
            .use { it.toList() }
            .filter { Files.isRegularFile(it) && it.name.endsWith(".jar", ignoreCase = true) }
            .sortedBy { it.name }
    }

    /** Parses the jar metadata of every path, through the persistent cache. */
    internal fun metadata(paths: List<Path>): List<ModFile> {
        val cached = jarCache.value.jars
        // One timestamp for the whole pass, so every entry written now shares the same seen time.
        val now = System.currentTimeMillis()
        val fresh = HashMap<String, CachedJar>()
        val files =
            paths.map { path ->
                val lastModified = Files.getLastModifiedTime(path).toMillis()
                // The same name, size and mtime triple as the fingerprint, so a replaced jar with
                // a new size or mtime gets a new key and is read again.
                val key = "${path.name}|${Files.size(path)}|$lastModified"
                val meta = cached[key]?.meta ?: ModMetadataReader.read(path).also { fresh[key] = CachedJar(it, now) }
                // Reading proved the file still exists under this key: record the visit without
                // rewriting the whole file every launch.
                if (key !in fresh && (cached[key]?.seen ?: 0L) < now - SEEN_REFRESH) fresh[key] = CachedJar(meta, now)
                ModFile(path, lastModified, meta)
            }
        // The store is written only when a jar was read or a visit refreshed; expired entries are
        // pruned only at that point.
        if (fresh.isNotEmpty()) {
            // Entries in fresh replace older ones under the same key; with KEEP_MS at 60 days, an
            // entry last seen 61 days ago is dropped.
            jarCache.update { doc -> JarCacheFile((doc.jars + fresh).filterValues { jar -> now - jar.seen < KEEP_MS }) }
        }
        return files
    }

    private fun javaStatus(
        instance: Instance,
        launchOptions: Boolean,
    ): JavaStatus {
        // Prefer the Java major declared by the version's own version.json over the heuristic.
        val required = versionJava(instance.minecraftVersion) ?: PreLaunchRules.javaForMinecraft(instance.minecraftVersion)
        // A pinned binary is probed for its real version; the reading is cached against the
        // binary's own mtime.
        instance.settings.javaPath?.takeIf { it.isNotBlank() }?.let { raw ->
            val path = runCatching { Path.of(raw) }.getOrNull()
            val mtime = path?.let { runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrNull() }
            // A missing or unreadable binary gives a null mtime in the key; reinstalling the
            // binary changes its mtime and forces a new probe.
            val key = "$raw|$mtime"
            val major =
                javaProbes.getOrPut(key) {
                    // A failed probe is cached as -1, so it is not retried until the key changes.
                    path?.let { runCatching { JavaVersionProbe.probe(it)?.major }.getOrNull() } ?: -1
                }
            // Any non-positive reading, including the -1 marker, is reported as an unknown major.
            return JavaStatus(major = major.takeIf { it > 0 }, managed = false, versionRequires = required)
        }
        // Without a pinned binary, an explicit major counts only when launch options are enabled;
        // otherwise Java is chosen automatically.
        val setting = if (launchOptions) instance.settings.javaMajor else null
        return if (setting != null) {
            JavaStatus(major = setting, managed = false, versionRequires = required)
        } else {
            JavaStatus(major = null, managed = true, versionRequires = required)
        }
    }

    /**
     * The Java major a version.json declares, or null when no such file can be read. A file over
     * 4 MiB is not parsed.
     */
    private fun versionJava(minecraftVersion: String): Int? =
        runCatching {
            val file = services.paths.versionJson(minecraftVersion)
            // The limit is 4,194,304 bytes.
            if (!Files.isRegularFile(file) || Files.size(file) > 4L * 1024 * 1024) return@runCatching null
            ((launcherJson.parseToJsonElement(Files.readString(file)) as? JsonObject)
                ?.get("javaVersion") as? JsonObject)
                ?.get("majorVersion")
                ?.jsonPrimitive
                ?.intOrNull
        }.getOrNull()

    /**
     * Previews a missing-dependency fix without installing it; null when no source for it is found.
     */
    suspend fun offer(
        instance: Instance,
        fix: ModFix.InstallDependency,
    ): DependencyOffer? = DependencyOffers.find(services, instance, fix)

    /**
     * Applies `fix`, then returns the instance's re-checked problems, so the dialog sees the file
     * system's answer. Throws [UserFacingException] when no source for a dependency is found.
     */
    suspend fun applyFix(
        instance: Instance,
        fix: ModFix,
    ): List<ModProblem> {
        when (fix) {
            is ModFix.Disable ->
                withContext(Dispatchers.IO) {
                    // The jar may already be gone; the change is skipped and the re-check still
                    // runs.
                    if (Files.exists(fix.path)) {
                        services.content.setEnabled(
                            instance.id,
                            services.content.describe(ContentKind.MODS, fix.path),
                            false,
                        )
                    }
                }

            is ModFix.InstallDependency -> {
                val offer = offer(instance, fix)
                // Fails before anything is installed.
                if (offer == null) {
                    throw UserFacingException(UiText.of(PreLaunchStrings.noSource, fix.modId))
                }
                VerifiedInstall.install(
                    content = services.content,
                    instance = instance,
                    candidate = offer.candidate,
                    expectedIds = setOf(fix.modId),
                )
            }

            is ModFix.SearchModrinth -> {
                // Nothing to change on disk.
            }

            is ModFix.UseJava ->
                services.instances.updateSettings(instance.id) {
                    it.copy(
                        javaMajor = fix.major,
                    )
                }

            is ModFix.Quarantine ->
                withContext(Dispatchers.IO) {
                    // Same here: a vanished jar is not quarantined, but the folder is still
                    // rescanned.
                    if (Files.exists(fix.path)) {
                        services.safety.quarantine.quarantine(
                            instance.id,
                            instance.name,
                            fix.path,
                            fix.findings,
                        )
                    }
                    // Rescans the mods folder so the re-check below no longer sees the jar.
                    services.content.scan(instance.id, kinds = listOf(ContentKind.MODS))
                }
        }
        // Re-checked from the instance as it now stands, not the one the fix was judged against.
        return check(services.instances.get(instance.id) ?: instance)
    }

    /**
     * SEEN_REFRESH is 86,400,000 ms, one day; KEEP_MS is 5,184,000,000 ms, 60 days.
     */
    companion object {
        /** How long a verified-present jar entry goes without being re-confirmed against the file
         *  system. */
        private const val SEEN_REFRESH = 24L * 60 * 60 * 1000

        /** How long a cache entry survives without being seen at all — roughly two months. */
        private const val KEEP_MS = 60L * 24 * 60 * 60 * 1000
    }
}
