package com.allavel.launcher.core.webview

import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.i18n.toUiText
import dev.datlag.kcef.KCEF
import dev.datlag.kcef.KCEFBuilder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.cef.CefApp
import org.cef.CefClient
import org.slf4j.LoggerFactory

/**
 * Owns the KCEF (embedded Chromium) lifecycle: downloads the runtime, initializes KCEF
 * and hands out browser clients.
 *
 * The KCEF bootstrap sits behind [starter], which can replace it.
 */
class WebEngine(
    val root: Path,
    downloader: Downloader,
    platform: PlatformInfo,
    private val scope: CoroutineScope,
    /** Where the embedded Chromium writes its own log. */
    private val logFile: Path? = null,
    /**
     * Whether the embedded web feature exists at all. Off, there is no engine package and
     * nothing is ever downloaded or started.
     */
    val enabled: Boolean = true,
    /** Replaces the real KCEF bootstrap when set. */
    private val starter: (suspend (installDir: Path) -> EngineStart)? = null,
) {
    private val os = platform.os
    private val log = LoggerFactory.getLogger(WebEngine::class.java)

    /** The engine build for this platform, or null when the feature is disabled or unsupported. */
    val enginePackage: EnginePackage? = if (enabled) EnginePackages.forPlatform(platform) else null

    val installer = WebEngineInstaller(downloader, root, platform.os)
    val profileDir: Path = root.resolve("profile")

    /**
     * Must stay below enginePackage and installer: initialState reads both, and properties
     * initialize in declaration order, so moving this above them would hit null fields.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<WebEngineState> = _state.asStateFlow()

    private fun initialState(): WebEngineState {
        val pkg = enginePackage ?: return WebEngineState.Unsupported
        return if (installer.isInstalled(pkg)) {
            WebEngineState.Installed
        } else {
            // Resume offer: keep the partial on disk and show how much is already saved.
            WebEngineState.NotInstalled(installer.partialBytes(pkg), pkg.size)
        }
    }

    /** True once the engine is present on disk (initialized or not). */
    val isInstalled: Boolean get() = enginePackage?.let { installer.isInstalled(it) } == true

    // The running download or start job.
    private var job: Job? = null

    /**
     * Starts the download, then initializes the engine. Calls while a job is running are
     * no-ops. Cancel just the download via [cancelDownload].
     */
    @Synchronized
    fun download() {
        val pkg = enginePackage ?: return
        // Together with @Synchronized this allows at most one running job.
        if (job?.isActive == true) return
        job = scope.launch {
            try {
                installer.install(pkg) { step ->
                    _state.value = when (step) {
                        is InstallStep.Downloading -> WebEngineState.Downloading(step.downloaded, step.total)
                        InstallStep.Extracting -> WebEngineState.Extracting
                    }
                }
                // Runs in the same job as the install, so cancelDownload and the isActive checks
                // cover both phases.
                startInstalled()
            } catch (cancelled: CancellationException) {
                // A deliberate stop, not a failure: drop back to the resumable offer.
                _state.value = WebEngineState.NotInstalled(installer.partialBytes(pkg), pkg.size)
                // Rethrown so the job ends as cancelled rather than completing normally; the state
                // is reset to the resumable offer first.
                throw cancelled
            } catch (cause: Throwable) {
                log.error("Embedded web engine install failed", cause)
                // The failure is kept in the state and the job completes normally, so a later
                // download() can start a new one.
                _state.value = WebEngineState.Failed(cause.toUiText())
            }
        }
    }

    /** Stops the current job, but only while it is downloading. */
    @Synchronized
    fun cancelDownload() {
        val running = job ?: return
        // Cancel is ignored once the job has moved on to extracting or starting, so those phases
        // always run to the end.
        if (_state.value is WebEngineState.Downloading) running.cancel()
    }

    /**
     * Initializes an already-present engine. Safe to call more than once.
     */
    @Synchronized
    fun start() {
        if (!isInstalled) return
        // Also returns while a download job runs, since that job starts the engine itself when it
        // finishes.
        if (job?.isActive == true) return
        // RestartRequired also returns early, so a second start is never attempted in the same
        // process.
        if (_state.value == WebEngineState.Ready || _state.value == WebEngineState.RestartRequired) return
        job = scope.launch {
            try {
                startInstalled()
            } catch (cancelled: CancellationException) {
                // Must come before the Throwable catch, or a cancelled start would be reported as
                // Failed.
                throw cancelled
            } catch (cause: Throwable) {
                log.error("Embedded web engine failed to start", cause)
                _state.value = WebEngineState.Failed(cause.toUiText())
            }
        }
    }

    /** Initializes KCEF from the installed engine. */
    private suspend fun startInstalled() {
        val pkg = enginePackage ?: return
        _state.value = WebEngineState.Starting
        val installDir = installer.installDir(pkg)
        // Chromium's profile state is disposable, so it is wiped and recreated before every start.
        withContext(Dispatchers.IO) {
            // Deleted and then recreated, so every start gets an empty profile directory.
            FileTrees.deleteRecursively(profileDir)
            Files.createDirectories(profileDir)
        }
        log.info("Starting the embedded Chromium engine from {}", installDir)
        val start = try {
            withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher, off the UI thread.
                val initialize = starter ?: ::startWithKcef
                initialize.invoke(installDir)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation passes through untouched; every other error thrown by the bootstrap
            // becomes an EngineStart.Failed result instead of escaping.
            throw cancelled
        } catch (cause: Throwable) {
            EngineStart.Failed(cause)
        }
        _state.value = when (start) {
            EngineStart.Ready -> WebEngineState.Ready
            EngineStart.RestartRequired -> WebEngineState.RestartRequired
            is EngineStart.Failed -> WebEngineState.Failed(start.error.toUiText())
        }
        when (start) {
            is EngineStart.Failed -> {
                val cause = start.error
                log.error("Embedded Chromium engine failed to start", cause)
            }
            EngineStart.RestartRequired -> log.warn("Embedded Chromium engine needs a restart of the launcher")
            EngineStart.Ready -> {
                // Reading the version is best-effort; a failure here only drops it from the log
                // line, and the state is already Ready.
                val version = runCatching { CefApp.getInstance().version }.getOrNull()
                log.info("Embedded web engine ready{}", version?.let { " ($it)" }.orEmpty())
            }
        }
    }

    private suspend fun startWithKcef(installDir: Path): EngineStart {
        var error: Throwable? = null
        var needsRestart = false
        KCEF.init(
            builder = {
                installDir(installDir.toFile())
                args()
                settings(engineSettings(installDir))
                appHandler(object : KCEF.AppHandler() {
                    // Replaces the default handler with a no-op.
                    override fun onContextInitialized() {}
                })
            },
            onError = { error = it },
            onRestartRequired = { needsRestart = true },
        )
        // If KCEF reports both a restart and an error, the restart wins.
        return when {
            needsRestart -> EngineStart.RestartRequired
            // The captured var cannot be smart-cast, hence the non-null assertion.
            error != null -> EngineStart.Failed(error!!)
            else -> EngineStart.Ready
        }
    }

    /** Chromium settings; browsing data lives under our own profile directory. */
    internal fun engineSettings(installDir: Path): KCEFBuilder.Settings {
        val dir = installDir.toAbsolutePath()
        // On macOS KCEF derives the bundle layout itself; the explicit paths apply to the
        // Windows/Linux layouts only.
        val explicitPaths = os != OsFamily.MACOS
        return KCEFBuilder.Settings(
            cachePath = profileDir.toAbsolutePath().toString(),
            // Only Chromium's own warnings and errors.
            logSeverity = KCEFBuilder.Settings.LogSeverity.Warning,
            logFile = logFile?.toAbsolutePath()?.toString(),
            browserSubProcessPath = if (explicitPaths) {
                // Windows needs the .exe suffix on the helper; Linux uses the bare name.
                dir.resolve(if (os == OsFamily.WINDOWS) "jcef_helper.exe" else "jcef_helper").toString()
            } else {
                null
            },
            resourcesDirPath = if (explicitPaths) dir.toString() else null,
            localesDirPath = if (explicitPaths) dir.resolve("locales").toString() else null,
            remoteDebuggingPort = 0,
            windowlessRenderingEnabled = false,
            noSandbox = true,
        )
    }

    /**
     * A new browser client for one tab/window. Caller owns it. Must only be called once
     * [WebEngineState.Ready].
     */
    fun newClient(): CefClient {
        // Throws IllegalStateException in every other state, including RestartRequired.
        check(_state.value == WebEngineState.Ready) { "Web engine is not ready" }
        return CefApp.getInstance().createClient()
    }
}
