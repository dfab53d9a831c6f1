/*
 * Runs an instance's game from start to finish. launch publishes a GameSession under a lock, then
 * run works on an IO coroutine: it resolves the account, plans the client, installs through the
 * installer and tunes memory and JVM arguments. It then runs the hooks and the pre-launch command
 * and starts the Java process, whose merged output is parsed into the session log until it exits.
 * After exit it clears the pid file and lingering entry, detects crashes, records playtime and
 * runs the post-exit command. prewarm repeats only the planning, install and natives steps, and
 * redactAccessToken masks the token in the logged command line.
 */
package com.allavel.launcher.game.launch

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.game.GameInstaller
import com.allavel.launcher.game.GameSpec
import com.allavel.launcher.game.InstallProgress
import com.allavel.launcher.game.InstallStage
import com.allavel.launcher.game.client.AllavelClientInstaller
import com.allavel.launcher.game.client.ClientCatalog
import com.allavel.launcher.game.client.ClientLaunchArgs
import com.allavel.launcher.game.client.ClientLaunchPlan
import com.allavel.launcher.game.client.ClientLaunchPlanner
import com.allavel.launcher.game.client.ClientMode
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.java.JavaVersionProbe
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The launcher engine: installs what an instance needs (version, loader, libraries, assets,
 * natives, Java), builds the command line, starts the game and follows it until it exits. One
 * [GameSession] per instance; [sessions] keeps the latest one of each, [running] the ids whose
 * game is preparing or running.
 */
class LaunchService(
    private val paths: LauncherPaths,
    private val platform: PlatformInfo,
    private val settings: SettingsRepository,
    private val instances: InstanceManager,
    private val installer: GameInstaller,
    private val javaRuntimes: JavaRuntimeManager,
    private val accounts: LaunchSessionProvider,
    private val clientCatalog: ClientCatalog,
    private val clientInstaller: AllavelClientInstaller,
    private val scope: CoroutineScope,
    private val perf: LaunchPerfHooks = object : LaunchPerfHooks {},
    private val bridge: (Instance, Path) -> LaunchBridge? = { _, _ -> null },
    private val processes: GameProcesses = SystemGameProcesses,
    private val dedicatedGpu: DedicatedGpu = DedicatedGpu(
        platform.os,
        if (platform.os == OsFamily.WINDOWS) WindowsGpuPreferences(RegExeRegistry(), paths.root.resolve("gpu-preferences.json")) else null,
    ),
) {
    // Per-instance pid records under the cache's pids folder let a later launch see that a game
    // from an earlier run is still alive.
    private val log = LoggerFactory.getLogger(LaunchService::class.java)
    private val pidFiles = GamePidFiles(paths.cache.resolve("pids"), processes)

    // Keyed by instance id; an entry is replaced only by a new launch, so a finished session stays
    // readable until then.
    private val _sessions = MutableStateFlow<Map<String, GameSession>>(emptyMap())
    val sessions: StateFlow<Map<String, GameSession>> = _sessions.asStateFlow()

    private val _running = MutableStateFlow<Set<String>>(emptySet())
    val running: StateFlow<Set<String>> = _running.asStateFlow()

    // Set only by sessionFor, and cleared only by dismissOfflineOffer.
    private val _offlineOffer = MutableStateFlow<OfflineOffer?>(null)
    /** A failed online launch that may be retried offline with the same Microsoft account. */
    val offlineOffer: StateFlow<OfflineOffer?> = _offlineOffer.asStateFlow()

    // Set by run when an old pid blocks a launch and by watchLingering. It is cleared after exit
    // only if it still points at the exiting process.
    private val _lingering = MutableStateFlow<LingeringGame?>(null)
    /** A game process still alive after its window closed, or an older one blocking a launch. */
    val lingering: StateFlow<LingeringGame?> = _lingering.asStateFlow()

    /**
     * Run right before the game process starts, with the instance and its game folder; a
     * non-null answer is written to the console as a launcher line.
     */
    val beforeGameStart: MutableList<(Instance, Path) -> String?> = CopyOnWriteArrayList()

    // Returns the latest session even when it has already exited or failed.
    fun session(instanceId: String): GameSession? = _sessions.value[instanceId]

    fun dismissOfflineOffer() {
        _offlineOffer.value = null
    }

    /** What the launcher's games hold right now: Java executables, versions and instances. */
    fun inUse(): GamesInUse {
        // Sessions whose state is not active are left out, so a finished game no longer holds its
        // Java executable or version.
        val active = _sessions.value.values.filter { it.state.value.isActive }
        return GamesInUse(
            starting = active.any { it.state.value is RunState.Preparing },
            javaExecutables = active.mapNotNull { it.javaExecutable }.toSet(),
            versionIds = active.mapNotNull { it.versionId }.toSet(),
            instanceIds = active.map { it.instanceId }.toSet(),
        )
    }

    /**
     * Starts [instanceId] in the background and returns its session at once; an instance whose
     * game is already preparing or running gets its current session back.
     */
    fun launch(
        instanceId: String,
        account: LaunchAccount,
        quickPlay: QuickPlay? = null,
        clientMode: ClientMode = ClientMode.DEFAULT,
    ): GameSession {
        val session: GameSession
        // The check and the insert share one lock, so two concurrent calls for the same instance
        // cannot both create a session. The return inside let leaves launch itself.
        synchronized(this) {
            _sessions.value[instanceId]?.takeIf { it.state.value.isActive }?.let { return it }
            session = GameSession(instanceId, quickPlay)
            // The state is set before the session is published, so an observer never sees the new
            // session without a Preparing state.
            session._state.value = RunState.Preparing(InstallProgress(InstallStage.METADATA))
            _sessions.update { it + (instanceId to session) }
            _running.update { it + instanceId }
        }
        // The job is assigned after the session is already visible in sessions, so it can briefly
        // be unset for an observer.
        session.job = scope.launch(Dispatchers.IO) {
            try {
                run(session, account, quickPlay, clientMode)
            } catch (e: CancellationException) {
                // Cancellation ends the session as Exited with code -1 and zero seconds, flagged
                // as killed rather than failed.
                session._state.value = RunState.Exited(-1, 0, true, null)
            } catch (e: Throwable) {
                log.warn("Launch of {} failed", instanceId, e)
                // When sessionFor has already stored a Failed state offering offline play, that
                // state is kept and no error line is added.
                val offline = session.state.value.let { it is RunState.Failed && it.offlineAvailable }
                if (!offline) {
                    launcherLine(session.log, e.message ?: e.toString(), LogLevel.ERROR)
                    session._state.value = RunState.Failed(uiTextOf(e))
                }
            } finally {
                // running loses the id on every outcome, while sessions keeps the final session.
                _running.update { it - instanceId }
            }
        }
        return session
    }

    /**
     * Installs everything [instanceId] needs without starting it, so the next launch goes
     * straight to the game.
     */
    suspend fun prewarm(instanceId: String) {
        val instance = instances.get(instanceId) ?: return
        // If planning throws, prewarm falls back to a plan with no client build and no Fabric
        // profile, so the base game is still installed.
        val plan = runCatching { ClientLaunchPlanner.plan(instance, ClientMode.DEFAULT, clientCatalog) }
            .getOrElse { ClientLaunchPlan(useClient = false, build = null, needsFabricProfile = false) }
        val spec = specFor(instance, plan)
        val gameDir = prewarmGameDirectory(instances.gameDir(instanceId))
        val prepared = installer.prepare(spec, gameDir, javaOverride(instance, settings.current))
        prepareNatives(prepared, nativesDir(instanceId))
    }

    private suspend fun run(session: GameSession, account: LaunchAccount, quickPlay: QuickPlay?, clientMode: ClientMode) {
        val instanceId = session.instanceId
        val instance = instances.get(instanceId) ?: throw IllegalStateException("Unknown instance $instanceId")
        val global = settings.current
        perf.launching(instanceId)

        // A pid recorded by an earlier launch that is still running stops this launch. The offered
        // action clears the pid record only when forceCloseTree reports success.
        pidFiles.running(instanceId)?.let { pid ->
            _lingering.value = LingeringGame(instanceId, instance.name, pid, LingeringGame.Kind.BLOCKS_LAUNCH) {
                if (processes.forceCloseTree(pid)) pidFiles.clear(instanceId)
            }
            throw UserFacingException(UiText.of(LingeringGameStrings.blocksLaunch, instance.name))
        }

        // The account session is resolved before any install work, so an account error or offline
        // offer comes before downloads.
        val launchSession = sessionFor(session, instance, account, quickPlay, clientMode)

        val plan = ClientLaunchPlanner.plan(instance, clientMode, clientCatalog)
        session.withClient = plan.useClient
        val spec = specFor(instance, plan)
        val gameDir = createGameDirectory(instances.gameDir(instanceId))

        val prepared = installer.prepare(
            spec,
            gameDir,
            javaOverride(instance, global),
            onProgress = { session._state.value = RunState.Preparing(it) },
            onInstallerOutput = { launcherLine(session.log, it) },
        )
        session.versionId = prepared.version.id
        session.javaExecutable = prepared.java
        // The installed version id is stored only for plans that need no Fabric profile.
        if (!plan.needsFabricProfile) {
            instances.setInstalledVersion(instanceId, prepared.version.id)
        }

        session._state.value = RunState.Preparing(InstallProgress(InstallStage.FINALIZING))
        val natives = nativesDir(instanceId)
        prepareNatives(prepared, natives)
        // Null when the probe gives no answer; tuning then gets no Java major version.
        val javaMajor = probeJavaInfo(prepared)?.major

        // Client arguments exist only when the plan both has a build and asks to use the client;
        // otherwise client stays null and adds nothing to the arguments.
        val client: ClientLaunchArgs? = plan.build?.takeIf { plan.useClient }?.let { build ->
            ClientLaunchPlanner.launchArgs(instance.loader, clientInstaller.prepareClient(build, gameDir))
        }

        // For example, an instance without its own maximum and a global default of 4096 gives
        // maxMemoryMb 4096 with usesDefaultMemory true. The JVM arguments likewise fall back to
        // the global default when the instance's are blank.
        val usesDefaultMemory = instance.settings.maxMemoryMb == null
        val tuning = perf.tune(
            LaunchTuningInput(
                instance = instance,
                global = global,
                gameDir = gameDir,
                javaMajor = javaMajor,
                maxMemoryMb = instance.settings.maxMemoryMb ?: global.defaultMaxMemoryMb,
                minMemoryMb = instance.settings.minMemoryMb ?: global.defaultMinMemoryMb,
                usesDefaultMemory = usesDefaultMemory,
                jvmArgs = tokenize(instance.settings.jvmArgs.ifBlank { global.defaultJvmArgs }),
            ),
        )
        // Tuning lines are logged at INFO level and warnings at WARN before any hook or command
        // runs.
        tuning.lines.forEach { launcherLine(session.log, it) }
        tuning.warnings.forEach { launcherLine(session.log, it, LogLevel.WARN) }

        // The returned variables are added to the process environment when it is built below.
        val gpuEnv = prepareGpuEnv(dedicatedGpu, prepared, instance, global, session.log)
        val window = GameWindow.resolve(instance.settings, global)
        // A failing bridge factory is logged and the launch goes on without a bridge. A null
        // result also means no bridge.
        val gameBridge = runCatching { bridge(instance, gameDir) }
            .onFailure { launcherLine(session.log, "In-game bridge unavailable: ${it.message}", LogLevel.WARN) }
            .getOrNull()

        // The finally block closes the bridge whether the launch fails before the process starts
        // or after it exits.
        try {
            for (hook in beforeGameStart) {
                // A failing hook is logged as a warning and does not stop the launch; a null
                // answer writes nothing.
                runCatching { runHookInvocation(hook, instance, gameDir) }
                    .onSuccess { line -> line?.let { launcherLine(session.log, it) } }
                    .onFailure { launcherLine(session.log, "A launch hook failed: ${it.message}", LogLevel.WARN) }
            }

            val instanceDir = paths.instanceDir(instanceId)
            // Map addition lets the instance's own env entries replace same-named launcher
            // variables.
            val commandEnv = LaunchCommands.variables(instance.name, instanceId, instanceDir, gameDir, prepared.java) +
                instance.settings.env
            LaunchCommands.effective(instance.settings.preLaunchCommand, global.defaultPreLaunchCommand)?.let { command ->
                launcherLine(session.log, "Running the pre-launch command")
                // runInterruptible makes cancelling the launch interrupt the blocking command
                // instead of waiting for it.
                val result = runInterruptible(Dispatchers.IO) {
                    LaunchCommands.run(platform.os, command, gameDir, commandEnv) { launcherLine(session.log, it) }
                }
                if (result.timedOut) {
                    // A timeout aborts the launch with the default timeout in seconds and the tail
                    // of the command output.
                    throw UserFacingException(UiText.of(LaunchStrings.preLaunchTimedOut, LaunchCommands.DEFAULT_TIMEOUT_SECONDS, result.tail()))
                }
                if (!result.succeeded) {
                    // A missing exit code is reported as -1.
                    throw UserFacingException(UiText.of(LaunchStrings.preLaunchFailed, result.exitCode ?: -1, result.tail()))
                }
            }

            // launcherJvmArgs joins the tuning arguments, then the client's JVM arguments, then
            // the bridge's, in that order.
            val context = LaunchContext(
                version = prepared.version.merged,
                versionName = prepared.version.id,
                gameDir = gameDir,
                assetsRoot = paths.assets,
                gameAssets = prepared.gameAssets,
                assetIndexName = prepared.assetIndexName,
                nativesDir = natives,
                librariesDir = paths.libraries,
                classpath = prepared.classpath,
                session = launchSession,
                platform = platform,
                launcherName = AppInfo.BRAND,
                launcherVersion = AppInfo.version,
                clientId = global.installId,
                minMemoryMb = tuning.minMemoryMb,
                maxMemoryMb = tuning.maxMemoryMb,
                extraJvmArgs = tuning.jvmArgs,
                launcherJvmArgs = tuning.launcherJvmArgs + client?.jvm.orEmpty() + gameBridge?.jvmArgs.orEmpty(),
                launcherGameArgs = client?.game.orEmpty(),
                resolution = window.resolution,
                fullscreen = window.fullscreen,
                logConfig = prepared.logConfig,
                logArgument = prepared.logArgument,
                quickPlay = quickPlay,
            )
            // No effective wrapper yields an empty list, so the command starts directly with the
            // Java executable.
            val wrapper = LaunchCommands.effective(instance.settings.wrapperCommand, global.defaultWrapperCommand)
                ?.let { LaunchCommands.wrapperArgv(it, platform.os, LaunchCommands.currentPath(platform.os), instanceDir) }
                .orEmpty()
            // The argv order is the wrapper's arguments, then the absolute Java path, then the
            // arguments built from context.
            val command = wrapper + prepared.java.toAbsolutePath().toString() + ArgumentBuilder.build(context)
            // The logged command has the access token masked by redactAccessToken.
            launcherLine(session.log, "Starting Minecraft ${prepared.version.id}: " + redactAccessToken(command, launchSession.accessToken))

            // Merging stderr into stdout lets the single reader below collect all output in order,
            // and no separate error pipe can fill up and stall the game.
            val builder = ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true)
            LaunchCommands.applyEnvironment(
                builder.environment(),
                commandEnv + gpuEnv + gameBridge?.environment.orEmpty(),
                platform.os,
                instanceDir,
            )
            val process = withContext(Dispatchers.IO) { builder.start() }
            val startedAt = System.currentTimeMillis()
            session.process = process
            // Closing the game's stdin means it reads end-of-input instead of waiting on the
            // launcher.
            process.outputStream.close()
            // This record is what the pid check at the start of run finds on a later launch while
            // this game is still alive.
            pidFiles.record(instanceId, process.pid(), startedAt)
            session._state.value = RunState.Running(process.pid(), startedAt)
            // A failure to record the launch time is ignored so it cannot abort a game that has
            // already started.
            runCatching { instances.recordLaunch(instanceId, startedAt) }
            // A session flagged as killed by this point gets kill called again now that its
            // process is stored.
            if (session.killed) session.kill()

            val game = RunningGame(
                session = session,
                instance = instance,
                gameDir = gameDir,
                process = process,
                startedAt = startedAt,
                maxMemoryMb = tuning.maxMemoryMb,
                tuning = tuning,
                line = LauncherLineForwarder(session.log),
            )
            // A failing perf hook leaves no job, and the game keeps running.
            val perfJob = runCatching { perf.started(game) }.getOrNull()
            // The watcher runs in its own coroutine and is cancelled as soon as the output loop
            // below ends.
            val watcher = scope.launch(Dispatchers.IO) { watchLingering(instanceId, instance.name, process) }

            // NonCancellable keeps the output drained and the exit code awaited even if the launch
            // job is cancelled, so the exit is still recorded.
            val exitCode = withContext(NonCancellable + Dispatchers.IO) {
                val parser = Log4jStreamParser { level, message, thread, logger, timestamp ->
                    session.log.append(level, message, thread, logger, timestamp)
                }
                // Reading ends when the process closes its output; a read failure is ignored.
                // flush then emits any entry still held by the parser.
                runCatching { process.inputStream.bufferedReader().useLines { lines -> lines.forEach(parser::feed) } }
                parser.flush()
                process.waitFor()
            }
            // Integer division drops the remainder, so 125,999 ms becomes 125 seconds.
            val durationSeconds = (System.currentTimeMillis() - startedAt) / 1000
            watcher.cancel()
            perfJob?.cancel()
            pidFiles.clear(instanceId)
            // The lingering entry is cleared only if it refers to this process and not to a
            // different game.
            if (_lingering.value?.pid == process.pid()) _lingering.value = null

            val crash = CrashDetector.detect(gameDir, startedAt, exitCode, session.killed, session.log)
            // The exit line is logged at ERROR level when a crash was detected and at INFO
            // otherwise.
            launcherLine(session.log, "Minecraft exited with code $exitCode after ${durationSeconds}s", if (crash != null) LogLevel.ERROR else LogLevel.INFO)
            // Playtime and perf failures are swallowed so the final Exited state is still set.
            runCatching { instances.addPlaytime(instanceId, durationSeconds) }
            runCatching { perf.exited(game, exitCode, crash) }
            session._state.value = RunState.Exited(exitCode, durationSeconds, session.killed, crash)

            // The post-exit command runs after the Exited state is published, cannot be cancelled,
            // and only logs a failure; its timeout and exit code are not checked here.
            LaunchCommands.effective(instance.settings.postExitCommand, global.defaultPostExitCommand)?.let { command ->
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { LaunchCommands.run(platform.os, command, gameDir, commandEnv) { launcherLine(session.log, it) } }
                        .onFailure { launcherLine(session.log, "The post-exit command failed: ${it.message}", LogLevel.WARN) }
                }
            }
        } finally {
            gameBridge?.close()
        }
    }

    /** The account's game session; a network failure with offline play allowed becomes an offer. */
    private suspend fun sessionFor(
        session: GameSession,
        instance: Instance,
        account: LaunchAccount,
        quickPlay: QuickPlay?,
        clientMode: ClientMode,
    ): LaunchSession = when (account) {
        is LaunchAccount.Microsoft -> try {
            // A null session from the provider becomes an "unavailable" user-facing error, which
            // then goes through the offline check below.
            accounts.sessionFor(account.accountId) ?: throw UserFacingException(UiText.of(OfflineStrings.unavailable))
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so it is never turned into an offline offer.
            throw e
        } catch (e: Throwable) {
            val global = settings.current
            // An offer needs all three conditions: the offline-play beta feature enabled, a
            // network-type failure, and an account allowed to play offline.
            if (global.isEnabled(BetaFeature.OFFLINE_PLAY) && OfflinePlay.isNetworkFailure(e) &&
                accounts.canPlayOffline(account.accountId)
            ) {
                // The offer shows the offline username, or the account id when that lookup fails.
                val name = runCatching { accounts.offlineSessionFor(account.accountId).username }.getOrDefault(account.accountId)
                _offlineOffer.value = OfflineOffer(instance.id, account.accountId, name, quickPlay, clientMode)
                // This Failed state with offlineAvailable is what makes launch's catch block keep
                // it instead of logging a generic error.
                session._state.value = RunState.Failed(uiTextOf(e), offlineAvailable = true)
            }
            // The exception is rethrown in every case, so run stops here even when an offer was
            // made.
            throw e
        }
        is LaunchAccount.MicrosoftOffline -> accounts.offlineSessionFor(account.accountId).also { session.offline = true }
        is LaunchAccount.Offline -> accounts.offlineAccountSession(account.accountId).also { session.offline = true }
        is LaunchAccount.OfflineForTests -> LaunchSession(
            username = account.username,
            uuid = UUID.nameUUIDFromBytes("OfflinePlayer:${account.username}".toByteArray()).toString().replace("-", ""),
            accessToken = OfflinePlay.OFFLINE_ACCESS_TOKEN,
            userType = "legacy",
        ).also { session.offline = true }
    }

    private suspend fun specFor(instance: Instance, plan: ClientLaunchPlan): GameSpec {
        // The Fabric loader is looked up only when the plan has a build and needs a Fabric
        // profile; otherwise spec gets null.
        val fabricLoader = plan.build?.takeIf { plan.needsFabricProfile }?.let { clientInstaller.fabricLoaderFor(it) }
        return ClientLaunchPlanner.spec(instance, plan, fabricLoader)
    }

    /** The instance's own Java (a path, else a major version), or null for the version's runtime. */
    private suspend fun javaOverride(instance: Instance, global: LauncherSettings): Path? {
        // A non-blank path takes precedence over a major version; a blank path counts as unset.
        instance.settings.javaPath?.takeIf { it.isNotBlank() }?.let { return validateJavaOverride(it) }
        return instance.settings.javaMajor?.let { javaRuntimes.ensureRuntime(JavaRuntimeManager.refForMajor(it)) }
    }

    // Each instance gets its own natives folder under the shared natives root.
    private fun nativesDir(instanceId: String): Path = paths.natives.resolve(instanceId)

    /** Reports a game still alive [LingerDetector.GRACE_MS] after its last visible window closed. */
    private suspend fun watchLingering(instanceId: String, name: String, process: Process) {
        val detector = LingerDetector()
        val pid = process.pid()
        // The loop stops when the watcher is cancelled after exit or when the process dies; delay
        // also responds to cancellation.
        while (kotlin.coroutines.coroutineContext.isActive && process.isAlive) {
            // Polls every POLL_MS with the current time and whether the pid has a visible window;
            // the detector decides when to report.
            if (detector.observe(System.currentTimeMillis(), processes.hasVisibleWindow(pid))) {
                _lingering.value = LingeringGame(instanceId, name, pid, LingeringGame.Kind.BACKGROUND) {
                    processes.forceCloseTree(pid)
                }
            }
            delay(LingerDetector.POLL_MS)
        }
    }

    // A user-facing exception keeps its UI text; anything else shows its message, or its class's
    // simple name when there is no message.
    private fun uiTextOf(e: Throwable): UiText =
        (e as? UserFacingException)?.uiText ?: UiText.Raw(e.message ?: e.javaClass.simpleName)

    companion object {
        /** Writes a launcher-side line (not the game's) into a session's console. */
        fun launcherLine(buffer: GameLogBuffer, text: String, level: LogLevel = LogLevel.INFO) {
            // Tagging lines with the LAUNCHER source keeps them apart from lines parsed from the
            // game's own output.
            buffer.append(level, text, source = LogSource.LAUNCHER)
        }

        /**
         * Splits a JVM-argument or command string on whitespace; double or single quotes keep a
         * part together and `\"` stands for a quote inside double quotes.
         */
        fun tokenize(text: String): List<String> {
            // For example, -Xmx2G "-Dname=a b" gives two tokens, -Xmx2G and -Dname=a b.
            val out = ArrayList<String>()
            val current = StringBuilder()
            var inToken = false
            var quote: Char? = null
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    // The escape is honoured only inside double quotes; a backslash elsewhere is
                    // kept as an ordinary character.
                    quote == '"' && c == '\\' && i + 1 < text.length && text[i + 1] == '"' -> {
                        current.append('"'); i++
                    }
                    // A closing quote does not end the token, so a"b c"d becomes the single token
                    // ab cd.
                    quote != null && c == quote -> quote = null
                    quote != null -> current.append(c)
                    // Opening a quote marks a token as started, so an empty pair of quotes yields
                    // an empty-string argument.
                    c == '"' || c == '\'' -> { quote = c; inToken = true }
                    // Whitespace ends a token only outside quotes, and runs of whitespace produce
                    // no empty tokens.
                    c.isWhitespace() -> if (inToken) {
                        out += current.toString(); current.setLength(0); inToken = false
                    }
                    else -> { current.append(c); inToken = true }
                }
                i++
            }
            // Text left in an unclosed quote is still emitted as the last token.
            if (inToken) out += current.toString()
            return out
        }

        /**
         * Checks a user-chosen Java executable: an absolute path to an existing file that answers
         * as Java. Returns the path, or throws a [UserFacingException] saying what is wrong.
         */
        suspend fun validateCustomJava(raw: String): Path = withContext(Dispatchers.IO) {
            // Surrounding whitespace is removed first and then surrounding double quotes, so a
            // pasted quoted path is accepted.
            val text = raw.trim().trim('"')
            // A string that Paths.get rejects is reported the same way as a missing file.
            val path = runCatching { Paths.get(text) }.getOrNull()
                ?: throw UserFacingException(UiText.of(LaunchStrings.javaMissing, text))
            if (!path.isAbsolute) throw UserFacingException(UiText.of(LaunchStrings.javaNotAbsolute, text))
            if (!Files.isRegularFile(path)) throw UserFacingException(UiText.of(LaunchStrings.javaMissing, text))
            // The probe's result is not kept; a null answer means the file did not respond as
            // Java.
            JavaVersionProbe.probe(path) ?: throw UserFacingException(UiText.of(LaunchStrings.javaNotJava, text))
            path
        }
    }
}

/** Joint la commande en une ligne en masquant le token d'accès. */
internal fun redactAccessToken(
    command: List<String>,
    accessToken: String,
): String =
    command.joinToString(" ") { arg ->
        if (accessToken.length > 8 && arg.contains(accessToken)) {
            // Only tokens longer than 8 characters are masked, so a short value is not replaced
            // wherever it happens to appear in other arguments.
            arg.replace(accessToken, "<access token>")
        } else {
            arg
        }
    }
