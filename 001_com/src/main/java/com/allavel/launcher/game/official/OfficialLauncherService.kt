package com.allavel.launcher.game.official

import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.game.GameInstaller
import com.allavel.launcher.game.InstallProgress
import com.allavel.launcher.game.InstallStage
import com.allavel.launcher.game.client.ClientCatalog
import com.allavel.launcher.game.client.ClientLaunchPlanner
import com.allavel.launcher.game.client.ClientMode
import com.allavel.launcher.game.client.ClientStrings
import com.allavel.launcher.game.client.AllavelClientInstaller
import com.allavel.launcher.game.launch.LaunchService
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager

import java.nio.file.Files
import java.nio.file.Paths
import java.time.Instant
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hands Allavel instances to the vanilla Minecraft Launcher. It keeps a per-instance job that is cancellable
 * and a state flow the UI observes, but nothing here spawns Minecraft. It prepares the version and game dir,
 * writes a profile, and opens the reference launcher; the reference launcher is what actually launches.
 */
@Suppress("TooManyFunctions")
class OfficialLauncherService internal constructor(
    private val scope: CoroutineScope,
    private val paths: LauncherPaths,
    private val platform: PlatformInfo,
    private val settings: SettingsRepository,
    private val instances: InstanceManager,
    private val installer: GameInstaller,
    private val clientCatalog: ClientCatalog,
    private val clientInstaller: AllavelClientInstaller,
    downloader: Downloader,
    private val environment: () -> DetectionEnvironment = { DetectionEnvironment.current(platform.os) },
    private val opener: (List<String>) -> Unit = ::startDetached,
    private val launcherRunning: () -> Boolean = OfficialLauncherDetector::isRunning,
    private val clock: () -> Instant = Instant::now,
) {
    private val log: Logger = LoggerFactory.getLogger(OfficialLauncherService::class.java)

    /** Serialises launcher_profiles.json read-modify-write within this service. */
    private val fileLock = Mutex()

    private val versionSync =
        OfficialVersionSync(paths, platform, downloader, installer::producedLibraries)

    private val _states = MutableStateFlow<Map<String, HandoffState>>(emptyMap())

    /** Per-instance hand-off state, keyed by instance id — the reactive surface the UI observes. */
    val states: StateFlow<Map<String, HandoffState>> = _states.asStateFlow()

    private val _notice = MutableStateFlow<HandoffNotice?>(null)

    /** The latest one-shot hand-off outcome to show. */
    val notice: StateFlow<HandoffNotice?> = _notice.asStateFlow()

    /** Active hand-off jobs by instance id — the cancel registry. Touched only in a `synchronized` block. */
    private val jobs = HashMap<String, Job>()

    /** Clears the shown [notice]. */
    fun dismissNotice() {
        _notice.value = null
    }

    /**
     * Detects the vanilla launcher against the current settings — the pre-hand-off status the UI reads to
     * know whether there is a launcher to hand off to.
     */
    fun status(): OfficialLauncherStatus {
        val current = settings.current
        return OfficialLauncherDetector.detect(environment(), current.minecraftLauncherPath, current.minecraftDir)
    }

    /**
     * Hands [instanceId] off to the Minecraft Launcher as a cancellable job. A still-active job for the same
     * instance is returned instead of starting another one.
     */
    @Suppress("unused")
    fun play(instanceId: String, clientMode: ClientMode = ClientMode.DEFAULT, target: HandoffTarget? = null): Job =
        synchronized(jobs) {
            // A finished job stays in the map until the same id is played again. It is then
            // replaced, so only a live job is reused.
            jobs[instanceId]?.takeIf { it.isActive }?.let { return@synchronized it }
            scope.launch { handOff(instanceId, clientMode, target) }.also { jobs[instanceId] = it }
        }

    /** Cancels an in-flight hand-off. */
    fun cancel(instanceId: String) {
        // The job is looked up under the lock but cancelled outside it. An unknown id or a
        // finished job makes this a no-op.
        synchronized(jobs) { jobs[instanceId] }?.cancel()
    }

    /**
     * Prepares and hands off [instanceId], surfacing the outcome as state and a one-shot notice. A
     * [CancellationException] is caught before the general catch: it clears the instance's state and is
     * rethrown, while any other failure becomes [HandoffState.Failed].
     */
    suspend fun handOff(instanceId: String, clientMode: ClientMode = ClientMode.DEFAULT, target: HandoffTarget? = null): HandoffState {
        val instance = instances.get(instanceId)
            ?: throw NoSuchElementException("Instance $instanceId does not exist")
        // CancellationException must be caught before Throwable. Otherwise the general catch would
        // swallow cancellation and record it as Failed.
        val state = try {
            val status = withContext(Dispatchers.IO) { status() }
            val install = status.install
            if (install == null) {
                _notice.value = HandoffNotice.NotInstalled(status.missingOverride)
                HandoffState.NotInstalled
            } else {
                setState(instanceId, HandoffState.Preparing(null))
                // This is read before the launcher is opened, so the notice can tell whether it
                // was already running. If detection throws, it counts as not running rather than
                // failing the hand-off.
                val wasRunning = runCatching { launcherRunning() }.getOrDefault(false)
                val result = sync(instance, clientMode, status) { setState(instanceId, HandoffState.Preparing(it)) }
                // The launcher is opened only after sync returns. Any failure while preparing
                // leaves it closed and ends in Failed.
                withContext(Dispatchers.IO) { opener(OfficialLauncherDetector.openCommand(install, platform.os)) }
                val at = clock().toEpochMilli()
                // The launch is recorded only once the opener has returned without throwing.
                instances.recordLaunch(instance.id, at)
                log.info(
                    "Handed {} to the Minecraft Launcher ({}, profile {}, version {})",
                    instance.id,
                    install.kind,
                    result.profileKey,
                    result.versionId,
                )
                _notice.value = HandoffNotice.Opened(instance.name, result.profileName, target, wasRunning)
                HandoffState.Opened(
                    at = at,
                    profileName = result.profileName,
                    versionId = result.versionId,
                    withClient = result.withClient,
                )
            }
        } catch (cancelled: CancellationException) {
            // Drop the instance's state, then rethrow so cancellation propagates.
            _states.update { it - instanceId }
            throw cancelled
        } catch (error: Throwable) {
            log.error("Hand-off of {} to the Minecraft Launcher failed", instanceId, error)
            HandoffState.Failed(error.toUiText())
        }
        // Reached for NotInstalled, Opened and Failed. A cancelled hand-off rethrows above and
        // never stores a state.
        setState(instanceId, state)
        return state
    }

    /**
     * Prepares the official launcher to run [instance] without spawning anything: ensures the version json,
     * client jar and libraries, prepares the game dir, and writes the Allavel profile.
     */
    @Suppress("LongMethod") // the one prepare pipeline, read top to bottom
    suspend fun sync(
        instance: Instance,
        clientMode: ClientMode,
        knownStatus: OfficialLauncherStatus? = null,
        onProgress: (InstallProgress) -> Unit = {},
    ): ProfileSyncResult {
        // handOff passes the status it already checked, so detection does not run twice.
        val status = knownStatus ?: withContext(Dispatchers.IO) { status() }

        val plan = ClientLaunchPlanner.plan(instance, clientMode, clientCatalog)
        // Only a Fabric client build can be handed to the official launcher.
        if (plan.useClient && !plan.build!!.isFabric()) {
            throw UserFacingException(UiText.of(ClientStrings.officialLauncherLoader, instance.loader.displayName))
        }
        val fabricForClient = if (plan.needsFabricProfile) clientInstaller.fabricLoaderFor(plan.build!!) else null
        // A trimmed override is used only if it is an absolute path to an existing regular file. A
        // blank, relative or missing path gives null.
        val javaOverride = instance.settings.javaPath?.takeIf(String::isNotBlank)
            ?.let { Paths.get(it.trim()) }?.takeIf { it.isAbsolute && Files.isRegularFile(it) }
        val spec = ClientLaunchPlanner.spec(instance, plan, fabricForClient)
        val resolved = installer.installVersion(spec, javaOverride, onProgress)
        // Only a profile without a Fabric loader records its installed version on the instance.
        if (!plan.needsFabricProfile) {
            instances.setInstalledVersion(instance.id, resolved.id)
        }
        // Copies the resolved version's files into the official launcher's own Minecraft
        // directory. Per-entry progress is reported under the LIBRARIES stage.
        val report = versionSync.copy(resolved, status.minecraftDir) { entry ->
            onProgress(InstallProgress(InstallStage.LIBRARIES, entry.fraction, entry))
        }

        val gameDir = instances.gameDir(instance.id)
        // The profile points at this directory, so it is created first. createDirectories does
        // nothing if it already exists.
        withContext(Dispatchers.IO) { Files.createDirectories(gameDir) }

        val clientJvmArgs = if (!plan.useClient) {
            emptyList()
        } else {
            val built = clientInstaller.prepareClient(plan.build!!, gameDir)
            ClientLaunchPlanner.launchArgs(instance.loader, built).jvm
        }

        onProgress(InstallProgress(InstallStage.FINALIZING))
        // Assemble the profile's java args once from memory settings, custom JVM args and client args.
        val current = instances.get(instance.id) ?: instance
        val global = settings.current
        val maxMb = current.settings.maxMemoryMb ?: global.defaultMaxMemoryMb
        // The minimum never exceeds the maximum. For example, min 4096 with max 2048 gives min
        // 2048.
        val minMb = (current.settings.minMemoryMb ?: global.defaultMinMemoryMb).coerceAtMost(maxMb)
        // Instance JVM args that are empty or only whitespace fall back to the global defaults.
        val customJvm = LaunchService.tokenize(current.settings.jvmArgs.ifBlank { global.defaultJvmArgs })
        val javaArgs = OfficialProfiles.javaArgs(minMb, maxMb, customJvm, clientJvmArgs)
        val profileName = OfficialProfiles.profileName(current)
        val icon = OfficialProfiles.icon(current, paths.customIcon(current.id))
        val now = clock()
        val profile = OfficialProfiles.profile(
            name = profileName,
            versionId = resolved.id,
            gameDir = gameDir,
            javaArgs = javaArgs,
            icon = icon,
            now = now,
            resolution = current.settings.resolution?.let { it.width to it.height },
        )
        val profileKey = LauncherProfiles.key(current.id)
        // The live id set is taken once, before the lock. Profiles of instances added later are
        // kept by the next sync or prune.
        val liveIds = instances.instances.map { it.id }.toSet()
        // The lock is held across the whole read-modify-write. Two syncs or prunes therefore
        // cannot interleave and lose each other's profile.
        fileLock.withLock {
            withContext(Dispatchers.IO) {
                LauncherProfilesFile(status.profilesFile).update {
                    LauncherProfiles.merge(
                        root = it,
                        profiles = mapOf(profileKey to profile),
                        keepInstanceIds = LauncherProfiles.keepIds(it, liveIds, paths.instances),
                    )
                }
            }
        }

        return ProfileSyncResult(
            profileKey = profileKey,
            profileName = profileName,
            versionId = resolved.id,
            withClient = plan.useClient,
            javaArgs = javaArgs,
            profilesFile = status.profilesFile,
            versionReport = report,
        )
    }

    /** Opens the official launcher without handing off a specific instance. */
    suspend fun openLauncher() {
        val status = withContext(Dispatchers.IO) { status() }
        val install = status.install
        if (install == null) {
            _notice.value = HandoffNotice.NotInstalled(status.missingOverride)
            return
        }
        withContext(Dispatchers.IO) { opener(OfficialLauncherDetector.openCommand(install, platform.os)) }
    }

    /**
     * Removes Allavel profiles that no longer correspond to a kept instance from launcher_profiles.json.
     * Returns whether the file changed.
     */
    suspend fun pruneProfiles(): Boolean = fileLock.withLock {
        withContext(Dispatchers.IO) {
            val file = LauncherProfilesFile(status().profilesFile)
            // A missing or unreadable profiles file means there is nothing to prune. Nothing is
            // written.
            val root = runCatching { file.read() }.getOrNull() ?: return@withContext false
            val liveIds = instances.instances.map { it.id }.toSet()
            // Nothing to prune when every Allavel profile still belongs to a kept instance.
            if (LauncherProfiles.allavelInstanceIds(root).all { it in LauncherProfiles.keepIds(root, liveIds, paths.instances) }) {
                return@withContext false
            }
            // An empty allavelLines adds nothing. The merge only drops Allavel profiles outside
            // keepIds.
            file.update {
                LauncherProfiles.merge(
                    root = it,
                    profiles = emptyMap(),
                    keepInstanceIds = LauncherProfiles.keepIds(it, liveIds, paths.instances),
                )
            }
        }
    }

    /**
     * Starts pruning the launcher profiles whenever the set of instance ids changes, so the profile set
     * follows the live instances. Each prune runs in its own coroutine.
     */
    fun startPruning() {
        scope.launch {
            // distinctUntilChanged limits pruning to changes in the id set, not other instance
            // edits. Each prune is its own child coroutine so the collector is not held up.
            // Overlapping prunes are serialised by fileLock.
            instances.state
                .map { it.instances.map(Instance::id).toSet() }
                .distinctUntilChanged()
                .collect { launch { pruneProfiles() } }
        }
    }

    private fun setState(instanceId: String, state: HandoffState) {
        _states.update { it + (instanceId to state) }
    }

    companion object {
        /**
         * Spawns [command] as a detached process. Its output and error streams are discarded, so nothing
         * has to read them.
         */
        fun startDetached(command: List<String>) {
            // The process is started and not waited on. An exception from start propagates to the
            // caller, where handOff turns it into Failed.
            ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }
    }
}
