package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

class LocalServerManager(
    private val store: LocalServerStore,
    private val engine: ServerEngine,
    private val providers: List<ServerBuildProvider>,
    private val downloader: Downloader,
    private val javaService: JavaService,
    private val runner: ProcessRunner,
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
) {
    private val log = LoggerFactory.getLogger(LocalServerManager::class.java)

    private val _servers = MutableStateFlow<List<LocalServer>>(emptyList())

    private val runtimes = ConcurrentHashMap<String, LocalServerRuntime>()

    /** Textos del servidor dormido: la línea del ping y el aviso al entrar. */
    @Volatile
    private var sleepTexts: (LocalServer) -> Pair<String, String> = { "" to "" }

    /** Ejecuta los pasos de instalación por grupos: primero las descargas del grupo, luego el resto. */
    internal suspend fun install(dir: Path, build: ServerBuild, onProgress: (CreateProgress) -> Unit) {
        val total = build.downloadBytes
        var done = 0L
        for (group in build.installation) {
            // An unsupported step stops the whole install before any download of its group starts.
            group.filterIsInstance<InstallStep.Unsupported>().firstOrNull()?.let {
                throw UserFacingException(UiText.of(HostingStrings.unsupportedInstallStep, it.type))
            }
            val downloads = group.filterIsInstance<InstallStep.Download>()
            if (downloads.isNotEmpty()) {
                // Several downloads of the group run at once, so this lock keeps the shared byte
                // counter and the progress calls in step. For example, chunks of 4096 and 8192
                // bytes give "12288/total".
                val lock = Any()
                coroutineScope {
                    for (download in downloads) {
                        launch {
                            val target = Archives.safeResolve(dir, download.file)
                            downloader.download(download.url, target) { bytes ->
                                synchronized(lock) {
                                    done += bytes
                                    onProgress(CreateProgress(CreateStage.DOWNLOADING, UiText.raw("$done/$total")))
                                }
                            }
                        }
                    }
                }
            }
            // This loop runs only after every download of the group has finished, because
            // coroutineScope waits for all its children. An unzip can therefore rely on files
            // fetched in the same group.
            for (step in group) {
                when (step) {
                    is InstallStep.Unzip -> {
                        onProgress(CreateProgress(CreateStage.UNPACKING, null))
                        val archive = Archives.safeResolve(dir, step.file)
                        Archives.extractZip(
                            archive,
                            if (step.location != "." && step.location.isNotEmpty()) {
                                Archives.safeResolve(dir, step.location)
                            } else {
                                dir
                            },
                        )
                    }
                    is InstallStep.Remove -> {
                        val target = Archives.safeResolve(dir, step.location)
                        // Removing the server directory itself is refused, even when the location
                        // resolves to it through "." or "..".
                        require(target.normalize() != dir.normalize()) { "Refusing to remove the server directory" }
                        FileTrees.deleteRecursively(target)
                    }
                    else -> {}
                }
            }
        }
    }

    internal fun detectLaunchTarget(dir: Path): LaunchTarget? =
        launchTarget(dir, platform.os == OsFamily.WINDOWS)

    suspend fun createFromPack(
        request: PackServerRequest,
        onProgress: (CreateProgress) -> Unit = {},
    ): LocalServer = withContext(Dispatchers.IO) {
        onProgress(CreateProgress(CreateStage.RESOLVING))
        val build = engine.buildForPack(request.loader, request.versionId, request.loaderVersion)
        val target = detectLaunchTarget(request.packDirectory)
        check(target != null) { UiText.of(HostingStrings.noLaunchTarget) }

        val id = newId(request.name)
        val dir = serverDir(id)
        dir.createDirectories()
        try {
            install(dir, build, onProgress)
            packCopier.copy(request.packDirectory, dir)
            // A RAM value of zero or less means the default is used.
            val effectiveRam = if (request.ramMb > 0) request.ramMb else defaultRam()
            onProgress(CreateProgress(CreateStage.DETECTING_JAVA, server = true))
            // Admin bootstrap is requested only when the build names no required Java major.
            val admin = build.requiredMajor == null
            val javaHome = requireNotNull(
                javaService.provide(build.requiredMajor, server = true, adminForBootstrap = admin).javaHome,
            ) { "Missing Java" }
            onProgress(CreateProgress(CreateStage.WRITING_CONFIG))
            dir.resolve("user_jvm_args.txt").writeText(
                ServerJvmArgs.render(request.jvmArgs, ServerJvmArgs.normalize(request.ramMb, defaultRam())),
            )
            val now = System.currentTimeMillis()
            val server = LocalServer(
                id = id,
                name = request.name.ifBlank { request.packDirectory.name },
                port = pickPort(),
                createdAt = now,
                updatedAt = now,
                loader = request.loader,
                mcVersion = request.versionId,
                loaderVersion = request.loaderVersion ?: build.detectedLoaderVersion,
                requiredJava = build.requiredMajor,
                ramMb = effectiveRam,
                jvmArgs = request.jvmArgs,
                launch = target,
                replay = request.replay,
                javaHome = javaHome,
            )
            store.save(server)
            _servers.update { it + server }
            onProgress(CreateProgress(CreateStage.DONE, server = true))
            server
        } catch (e: IOException) {
            log.warn("Creating the server {}: {}", id, e.message)
            val runtime = runtimes[id]
            // The directory is deleted only if no runtime for this id is running. A runtime that
            // is active or sleeping keeps its files.
            if (runtime == null || runtime.state.value is ServerRunState.Offline || runtime.state.value is ServerRunState.Crashed) {
                runtimes.remove(id)
                FileTrees.deleteRecursively(dir)
            }
            onProgress(CreateProgress(CreateStage.FAILED, detail = UiText.raw(e.message ?: ""), server = true))
            // The error is thrown again after cleanup, so the caller still sees the failure.
            throw e
        }
    }

    // --- Ciclo del propio servidor ---

    /** El primer puerto libre desde 25565, sin reutilizar el de otro servidor de la lista. */
    internal fun pickPort(): Int {
        val used = _servers.value.map { it.port }.toSet()
        // The candidates are 25565 to 25665, which is 101 ports. A port counts as free only if it
        // is unused by a listed server, even a stopped one, and can also be bound here without
        // address reuse.
        return (25565 until 25666).firstOrNull { port ->
            port !in used && runCatching {
                ServerSocket().use {
                    it.reuseAddress = false
                    it.bind(InetSocketAddress(port))
                }
            }.isSuccess
        } ?: throw UserFacingException(UiText.of(HostingStrings.noFreePort))
    }

    /** Id legible a partir del nombre; evita pisar una carpeta existente. */
    internal fun newId(name: String): String {
        // For example, "My Server!" becomes "my-server". A name with no letters or digits becomes
        // "server".
        val base = name.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(24)
            .ifEmpty { "server" }
        var id = base
        // If a folder already exists, a random six-character suffix is added, as in
        // "my-server-1a2b3c", and the check repeats.
        while (Files.exists(serverDir(id))) {
            id = "$base-${UUID.randomUUID().toString().take(6)}"
        }
        return id
    }

    fun startMarked() {
        _servers.value.filter { it.startWithLauncher }.forEach { s ->
            runCatching { start(s.id) }
                .onFailure { log.warn("Could not start {} with the launcher: {}", s.id, it.toString()) }
        }
    }

    /** ¿Alguno está en marcha? */
    fun anyActive(): Boolean = runtimes.values.any { it.state.value.isActive }

    fun restart(id: String) {
        val rt = runtime(id)
        // A server that is not active is started at once. Otherwise the flag makes the stop lead
        // to a new start.
        if (!rt.state.value.isActive) {
            start(id)
            return
        }
        rt.restartRequested = true
        stop(id)
    }

    /**
     * Duerme el servidor: lo para y queda respondiendo al ping.
     */
    fun sleep(id: String) {
        val rt = runtime(id)
        // Only an online server can go to sleep.
        if (rt.state.value !is ServerRunState.Online) return
        rt.sleepRequested = true
        rt.console.append(
            ConsoleLine("No players for a while: going to sleep (the next player to join wakes the server)", ConsoleLine.Kind.LAUNCHER),
        )
        // [stop] manda al proceso cerrarse; con sleepRequested queda en [Sleeping] en vez de [Offline].
        stop(id)
    }

    /** Responde en el puerto del servidor mientras duerme; false si no puede abrirlo. */
    private fun enterSleep(server: LocalServer, rt: LocalServerRuntime): Boolean {
        // The flag is cleared first, so a later stop does not send the server back to sleep.
        rt.sleepRequested = false
        val (sleeping, waking) = sleepTexts(server)
        val responder = try {
            SleepResponder(
                port = server.port,
                motd = server.motd,
                maxPlayers = server.maxPlayers,
                sleepingMotd = sleeping,
                wakingText = waking,
                onLoginAttempt = {
                    rt.console.append(ConsoleLine("A player is joining: waking up", ConsoleLine.Kind.LAUNCHER))
                    scope.launch {
                        // The responder is closed so the server can bind its own port again.
                        rt.sleeper?.close()
                        start(server.id)
                    }
                },
            ).start()
        } catch (e: java.io.IOException) {
            // Sin el puerto no hay mecanismo de despertado, pero tampoco servidor: se para.
            rt.console.append(
                ConsoleLine(
                    "Could not answer on port ${server.port} while sleeping (${e.message}); the server is stopped",
                    ConsoleLine.Kind.WARN,
                ),
            )
            // The caller receives false and leaves the server stopped rather than sleeping.
            return false
        }
        rt.sleeper = responder
        rt.console.append(ConsoleLine("Server is sleeping", ConsoleLine.Kind.LAUNCHER))
        rt._state.value = ServerRunState.Sleeping
        return true
    }

    fun start(id: String): LocalServerRuntime {
        val rt = runtime(id)
        if (rt.state.value.isActive) return rt
        val server = get(id) ?: throw java.util.NoSuchElementException("Server $id")
        // The stop, restart and sleep flags from an earlier run are cleared, so they do not act on
        // this new start.
        rt.stopRequested = false
        rt.restartRequested = false
        rt.sleepRequested = false
        // A sleeping responder still holds the server port, so it is closed before the process
        // starts.
        rt.sleeper?.close()
        rt.sleeper = null
        rt._state.value = ServerRunState.Starting(System.currentTimeMillis())
        // The server runs on the IO dispatcher and returns at once. Its state stays Starting until
        // the run updates it.
        rt.job = scope.launch(Dispatchers.IO) { run(server, rt) }
        return rt
    }
}
