/*
 * Manages locally hosted servers. Each server is one JSON record in its own directory under root;
 * the records are loaded once into a sorted StateFlow and rewritten under recordLock through
 * update and save. Per-id LocalServerRuntime objects hold the process, console, tunnel and sleep
 * state, and start, stop, sleep and restart talk to each other only through that runtime's flags
 * and state. start launches run, which builds the java command, starts the process, spawns the
 * output reader and pollers, and hands the exit code to onExit, which chooses between sleeping,
 * stopped, restarting and crashed. Tunnels and Discord notifications hang off that lifecycle, and
 * a JVM shutdown hook stops live processes on exit.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.hosting.HostingSettingsRepository
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.hosting.TunnelRouting
import com.allavel.launcher.features.hosting.TunnelSetup
import com.allavel.launcher.features.hosting.relay.RelayRules
import com.allavel.launcher.features.hosting.tunnel.ConnectionObserver
import com.allavel.launcher.features.hosting.tunnel.TunnelNames
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerListPing
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.model.JavaVersionRef
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.NoSuchElementException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.jvm.Volatile
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.nullable
import org.slf4j.LoggerFactory

/**
 * backupsRoot, routing and webhookBase are plain constructor parameters read only while the
 * properties below are initialized. The routing property shadows the parameter of the same name,
 * so members always see a non-null TunnelRouting.
 */
class LocalServerManager(
    private val root: Path,
    private val scope: CoroutineScope,
    private val platform: PlatformInfo,
    internal val mcjars: McJarsApi,
    internal val javaRuntimes: JavaRuntimeManager,
    internal val downloader: Downloader,
    private val secrets: SecretStore,
    private val settings: HostingSettingsRepository,
    /** Ktor-Client fuer Discord-Webhooks; null = ohne Benachrichtigungen. */
    private val http: HttpClient? = null,
    /** null = keine Welt-Verwaltung. */
    private val trash: Trash? = null,
    backupsRoot: Path = root.resolveSibling("server-backups"),
    /** Prueft, ob eine Beta-Funktion aktiv ist. */
    internal val betaEnabled: (BetaFeature) -> Boolean = { it == BetaFeature.LOCAL_SERVER },
    /** Schlaegt einen Namen nach. */
    private val profileLookup: suspend (name: String) -> Pair<String, String>? = { null },
    /** null = Standard-Routing. */
    routing: TunnelRouting? = null,
    /** Wohin Discord-Webhooks gehen (Basis-URL des Discord-Hosts). */
    webhookBase: String = DiscordWebhook.DEFAULT_BASE,
) {
    // ---- from LocalServerManager.2.kt ----
    // Without a given routing, a default one is built that has no extra sources.
    private val routing: TunnelRouting =
        routing ?: TunnelRouting(secrets, null, { signedOut(it) }, { null })

    /** Welten-Verwaltung mit Papierkorb — null ohne Papierkorb. */
    val worlds: ServerWorlds? = trash?.let { ServerWorlds(backupsRoot, it) }

    // webhook is null exactly when no HttpClient was given; notify and testWebhook return early in
    // that case.
    private val webhook = http?.let { DiscordWebhook(it, webhookBase) }

    private val log = LoggerFactory.getLogger(LocalServerManager::class.java)

    // loadAll runs during construction, so root is scanned only once. Later changes reach the list
    // only through save, update and delete.
    private val _servers = MutableStateFlow(loadAll())
    val servers: StateFlow<List<LocalServer>> = _servers.asStateFlow()

    // Runtimes are created lazily by runtime(id) and stay until delete removes them. start, stop,
    // sleep and restart share the one instance per id, so the flags they set are what onExit reads
    // when the process ends.
    private val runtimes = ConcurrentHashMap<String, LocalServerRuntime>()

    /** Liefert den Verbindungsbeobachter fuer einen Server. */
    @Volatile
    var connectionObserver: (LocalServer) -> ConnectionObserver? = { null }

    /** Wird vor dem Start eines Servers aufgerufen. */
    @Volatile
    var beforeStart: suspend (LocalServer) -> Unit = {}

    /** Texte fuer den Schlafmodus eines Servers. */
    @Volatile
    var sleepTexts: (LocalServer) -> Pair<String, String?> = { s -> sleepTextsOf(s) }

    // The hook runs shutdownAll on its own thread when the JVM exits. Each manager instance
    // registers its own hook.
    init {
        // Beim Beenden des Launchers alle Server stoppen.
        Runtime.getRuntime().addShutdownHook(Thread(::shutdownAll, "allavel-servers-shutdown"))
    }

    /** Serialisiert Record-Schreiben. */
    private val recordLock = Any()

    // Reads the current snapshot without taking recordLock; an unknown id gives null.
    fun get(id: String): LocalServer? = _servers.value.firstOrNull { it.id == id }

    // Only resolves the path; it does not check or create the directory.
    fun serverDir(id: String): Path = root.resolve(id)

    // getOrPut on a concurrent map stores at most one runtime per id, though the factory may run
    // more than once when two threads race.
    fun runtime(id: String): LocalServerRuntime = runtimes.getOrPut(id) { LocalServerRuntime(id) }

    // A new store object is built on each call, and its default value is null, which loadAll
    // treats as an unreadable record.
    private fun record(dir: Path): JsonFileStore<LocalServer?> {
        return JsonFileStore(dir.resolve(RECORD), LocalServer.serializer().nullable) { null }
    }

    // Directories without a record file are skipped. Records that read as null are logged and
    // dropped, so one broken record does not hide the others.
    private fun loadAll(): List<LocalServer> {
        if (!Files.isDirectory(root)) return emptyList()
        // use closes the directory stream once the list is built.
        return Files.list(root).use { dirs ->
            dirs.toList()
                .filter { Files.isRegularFile(it.resolve(RECORD)) }
                .mapNotNull { dir ->
                    record(dir).value ?: run {
                        log.warn("Unreadable server record in {}", dir)
                        null
                    }
                }
                .sortedBy { it.name.lowercase() }
        }
    }

    // The file is written before the flow changes, so if set throws, the flow keeps the old
    // record. update already holds recordLock when it calls this; JVM monitors are re-entrant, so
    // that nested lock is allowed.
    internal fun save(server: LocalServer) {
        synchronized(recordLock) {
            record(serverDir(server.id)).set(server)
            // The old entry with the same id is removed before the new one is added, so ids stay
            // unique. The list is then sorted again by lower-cased name.
            _servers.update { (it.filterNot { x -> x.id == server.id } + server).sortedBy { s -> s.name.lowercase() } }
        }
    }

    /**
     * Den [LocalServer]-Record unter Sperre umaendern und speichern.
     */
    fun update(id: String, transform: (LocalServer) -> LocalServer): LocalServer {
        // Reading, transforming and saving under one lock means two concurrent updates cannot both
        // start from the same old record and lose one of the changes.
        synchronized(recordLock) {
            // For an unknown id, transform is never called and NoSuchElementException is thrown.
            val next = get(id)?.let(transform) ?: throw NoSuchElementException("Server $id")
            save(next)
            return next
        }
    }

    /** Auto-Neustart an/aus. */
    fun setAutoRestart(id: String, enabled: Boolean) {
        update(id) { autoRestartCopy(enabled, it) }
    }

    /** Der Tunnelname — selbst festgelegt oder aus dem Namen vorgebildet. */
    fun tunnelNameOf(server: LocalServer): String =
        server.tunnelName ?: TunnelNames.suggest(server.name)

    /**
     * Den Tunnelnamen aendern. Laeuft der Tunnel, wird er mit dem neuen Namen
     * neu gestartet.
     */
    fun setTunnelName(id: String, name: String) {
        // The name is normalized first, so the check below and the stored value agree.
        val clean = TunnelNames.normalize(name)
        // Any reported problem aborts before the record changes.
        TunnelNames.problem(clean)?.let { problem ->
            throw UserFacingException(UiText.of(LocalServerStrings.nameProblem(problem)))
        }
        val server = update(id) { tunnelNameCopy(clean, it) }
        // Without a runtime there is no tunnel to restart; the new name takes effect the next time
        // startTunnel runs.
        val rt = runtimes[id] ?: return
        // Only a running tunnel is restarted. stopTunnel must come first, because startTunnel
        // returns early while a client or job is still set.
        if (rt.tunnelJob != null) {
            stopTunnel(rt)
            startTunnel(server, rt)
        }
    }

    /** Arbeitsspeicher in Megabyte setzen. */
    fun setMemory(id: String, memoryMb: Int) {
        // memoryCopy clamps the value to 512..65536 MB; for example, 100 is stored as 512.
        update(id) { memoryCopy(memoryMb, it) }
    }

    /** JVM-Voreinstellung und zusaetzliche JVM-Optionen setzen; [extraText] wird geprueft. */
    fun setJvm(id: String, preset: String, extraText: String) {
        // A parse failure becomes a user-facing error that carries the parser's message, or an
        // empty string when there is none.
        val extra = try {
            JvmPresets.parseExtra(extraText)
        } catch (e: IllegalArgumentException) {
            throw UserFacingException(UiText.of(LocalServerStrings.badJvmOption, e.message ?: ""))
        }
        // jvmCopy stores only "aikar" or "default", so any other preset name is saved as default.
        update(id) { jvmCopy(preset, extra, it) }
    }

    /** Hoechstzahl der Neustarts nach Abstuerzen setzen. */
    fun setMaxCrashRestarts(id: String, value: Int) {
        // maxCrashRestartsCopy clamps the value to 1..10; for example, 0 is stored as 1 and 50 as
        // 10.
        update(id) { maxCrashRestartsCopy(value, it) }
    }

    /** Mit dem Launcher mitstarten an/aus. */
    fun setStartWithLauncher(id: String, enabled: Boolean) {
        update(id) { startWithLauncherCopy(enabled, it) }
    }

    /** Zeitplan setzen. Der Neustart braucht die Beta-Funktion SERVER_ADVANCED;
     *  die Uhrzeit des taeglichen Neustarts wird geprueft. */
    fun setSchedule(id: String, schedule: ServerSchedule) {
        // Switching restarts off never needs the beta flag; only enabling them does.
        if (schedule.restartEnabled && !betaEnabled(BetaFeature.SERVER_ADVANCED)) {
            throw UserFacingException(UiText.of(LocalServerStrings.betaOff))
        }
        // The time is parsed only when restarts are both enabled and daily; any other combination
        // stores restartTime unchecked. A failure throws IllegalArgumentException from require,
        // not a user-facing error.
        require(!schedule.restartEnabled || !schedule.restartDaily ||
            ServerScheduler.parseTime(schedule.restartTime) != null) {
            "Bad time ${schedule.restartTime}"
        }
        // scheduleCopy clamps restartEveryHours and backupEveryHours to 1..168 and backupKeep to
        // 1..100 before storing.
        update(id) { scheduleCopy(schedule, it) }
    }

    /** Welche Discord-Meldungen gesendet werden. */
    fun setWebhookEvents(id: String, events: WebhookEvents) {
        update(id) { webhookEventsCopy(events, it) }
    }

    companion object {

        /**
         * Record file name inside each server directory; loadAll only picks up directories that
         * contain it.
         */
        private const val RECORD = "allavel-server.json"
        private const val DEFAULT_JAVA = 21
        private const val RESTART_DELAY_MS = 10_000L
        private const val AUTOMATION_TICK_MS = 20_000L
        const val AUTO_SUFFIX = "-auto"

        /** Looks up a player name at Mojang. Null if the name is invalid or unknown there. */
        suspend fun mojangProfile(http: HttpClient, name: String, base: String = "https://api.mojang.com"): Pair<String, String>? {
            // An invalid name returns null without any network request.
            if (!PlayerLists.isValidName(name)) return null
            // base can be overridden, for example to point the lookup at another host.
            val resp = http.get("$base/users/profiles/minecraft/$name")
            // Status 200 parses the body, and 404 or 204 mean the name has no profile. Any other
            // status throws IOException, so callers can tell a failed lookup from an unknown name.
            return when (resp.status.value) {
                200 -> PlayerLists.parseProfile(resp.bodyAsText())
                404, 204 -> null
                else -> throw java.io.IOException("Mojang profile lookup: HTTP ${resp.status.value}")
            }
        }

        /**
         * Finds how to launch the server in [dir]: the newest generated args file
         * under a Forge or NeoForge libraries root, else `server.jar`, else the
         * only other jar in the directory.
         */
        fun launchTarget(dir: Path, windows: Boolean): LaunchTarget? {
            // Forge-style installers write one args file per OS family, and the windows flag picks
            // which one is looked for.
            val argsName = if (windows) "win_args.txt" else "unix_args.txt"
            // Checks the NeoForge and the Forge library roots in turn.
            for (loaderDirRel in listOf(
                "libraries/net/neoforged/neoforge",
                "libraries/net/neoforged/forge",
                "libraries/net/minecraftforge/forge",
            )) {
                // Loader roots that do not exist are skipped, and the next root in the list is
                // tried.
                val loaderDir = dir.resolve(loaderDirRel)
                if (!Files.isDirectory(loaderDir)) continue
                // Each child of a loader root is treated as a version directory. Among those
                // holding the args file, the most recently modified one wins, so with two versions
                // installed the newer write is launched.
                val argsFile = Files.list(loaderDir).use { it.toList() }
                    .map { it.resolve(argsName) }
                    .filter { Files.isRegularFile(it) }
                    .maxByOrNull { Files.getLastModifiedTime(it).toMillis() }
                // The path is stored relative to dir with forward slashes. buildCommand passes it
                // as an @file argument, and run starts the process with dir as its working
                // directory.
                if (argsFile != null) {
                    return LaunchTarget(
                        argsFile = dir.relativize(argsFile).toString().replace('\\', '/'),
                    )
                }
            }
            // With no args file found, server.jar takes precedence over any other jar.
            if (Files.isRegularFile(dir.resolve("server.jar"))) {
                return LaunchTarget(jar = "server.jar")
            }
            // Otherwise exactly one jar must remain after excluding minecraft_server* jars; zero
            // or several candidates give null.
            return Files.list(dir).use { it.toList() }
                .filter { it.name.endsWith(".jar") && !it.name.startsWith("minecraft_server") }
                .singleOrNull()?.let { LaunchTarget(jar = it.name) }
        }

        /** A quarter of the total memory, clamped to 2048..6144 MB and rounded down to 512 MB. */
        fun recommendedMemoryMb(totalMb: Int): Int =
            (totalMb / 4).coerceIn(2048, 6144) / 512 * 512

        /** Total memory minus 3072 MB, at least 2048 MB, rounded down to 512 MB. */
        fun maxMemoryMb(totalMb: Int): Int =
            (totalMb - 3072).coerceAtLeast(2048) / 512 * 512
    }

    // ---- from LocalServerManager.kt ----
    private fun restartIfSleeping(rt: LocalServerRuntime, server: LocalServer) {
        if (rt.state.value == ServerRunState.Sleeping) start(server.id)
    }

    // Polls the console until a "saved" line appears after the first `before` lines.
    private suspend fun flushWorlds(rt: LocalServerRuntime, before: Int) {
        // Loops until the caller cancels it. coerceAtMost keeps drop in range when the console now
        // holds fewer lines than before.
        while (true) {
            val lines = rt.console.lines()
            if (lines.drop(before.coerceAtMost(lines.size)).any { ServerLogParser.isSaved(it.text) }) return
            // delay is cancellable, so an enclosing withTimeoutOrNull can end this loop between
            // checks.
            delay(250)
        }
    }

    // Downloads one install step into dir and feeds each byte delta into the shared progress
    // counter.
    private suspend fun downloadStep(
        step: InstallStep.Download,
        dir: Path,
        lock: Any,
        onProgress: (CreateProgress) -> Unit,
        done: Ref.LongRef,
        total: Long,
    ) {
        // The URL goes through McJarsApi.requireAllowedDownloadUrl and the file name through
        // Archives.safeResolve before the download is requested.
        downloader.download(
            DownloadRequest(
                McJarsApi.requireAllowedDownloadUrl(step.url),
                Archives.safeResolve(dir, step.file),
                step.checksums,
                step.size,
            ),
        ) { delta ->
            reportDownloadProgress(lock, onProgress, done, total, delta)
        }
    }

    // Adds a delta to the shared total and reports progress as a fraction of the build's byte
    // count.
    private fun reportDownloadProgress(
        lock: Any,
        onProgress: (CreateProgress) -> Unit,
        done: Ref.LongRef,
        total: Long,
        delta: Long,
    ) {
        // The fraction is clamped to 0..1; for example, 30 of 120 bytes gives 0.25. A total of 0
        // gives null, meaning the progress is unknown.
        val progress: Float?
        synchronized(lock) {
            // The counter is shared by parallel downloads, so it is only changed under lock.
            done.element += delta
            progress = if (total > 0) (done.element.toDouble() / total).toFloat().coerceIn(0f, 1f) else null
        }
        // The callback runs outside the lock, so a slow listener does not block the other
        // downloads.
        onProgress(CreateProgress(CreateStage.DOWNLOADING, progress))
    }

    private suspend fun installDownloads(
        downloads: List<InstallStep.Download>,
        dir: Path,
        lock: Any,
        onProgress: (CreateProgress) -> Unit,
        done: Ref.LongRef,
        total: Long,
    ) = coroutineScope {
        // All steps run concurrently inside coroutineScope; if one fails, awaitAll rethrows and
        // the scope cancels the rest.
        downloads.map { step ->
            async { downloadStep(step, dir, lock, onProgress, done, total) }
        }.awaitAll()
    }

    private suspend fun sendNotification(hook: DiscordWebhook, url: String, text: String) {
        hook.send(url, text)
    }

    private suspend fun restartIfStopped(rt: LocalServerRuntime, server: LocalServer) {
        // Waits a second and then starts the server only if it is still Stopped, so an intervening
        // start or crash is left alone.
        delay(1000)
        if (rt.state.value == ServerRunState.Stopped) start(server.id)
    }

    private suspend fun restartIfCrashed(rt: LocalServerRuntime, server: LocalServer) {
        // Starts again after 10 s only if the state is still Crashed, so a stop in the meantime
        // prevents it.
        delay(10_000)
        if (rt.state.value is ServerRunState.Crashed) start(server.id)
    }

    private fun signedOut(signedIn: Boolean): String = error("signed out")

    // ---- from LocalServerManager.3.kt ----
    /**
     * Speichert die Sleep-nach-Leerlauf-Minuten. Sleep einschalten (> 0) braucht das Beta-Feature
     * SERVER_SLEEP, 0 geht immer.
     */
    fun setSleepAfter(
        id: String,
        minutes: Int,
    ) {
        // A value of 0 switches sleeping off and never needs the beta flag.
        if (minutes > 0 && !betaEnabled(BetaFeature.SERVER_SLEEP)) {
            throw UserFacingException(UiText.of(LocalServerStrings.betaOff))
        }
        // sleepAfterCopy stores 0 for any value of 0 or less and clamps other values to 5..1440;
        // for example, 2 is stored as 5.
        update(id) { sleepAfterCopy(minutes, it) }
    }

    fun setRelayRules(
        id: String,
        rules: RelayRules,
    ): LocalServer = update(id) { relayRulesCopy(rules, it) }

    /**
     * Baut den Tunnel eines laufenden Servers frisch auf. Ohne Runtime, Server oder Tunnel ist das ein No-op.
     */
    fun restartTunnel(id: String) {
        val rt = runtimes[id] ?: return
        val server = get(id) ?: return
        if (rt.tunnelJob == null) return
        // Stop first, because startTunnel does nothing while a client or job is still present.
        stopTunnel(rt)
        startTunnel(server, rt)
    }

    // One secret key per server id; delete removes it together with the server.
    private fun webhookKey(id: String) = "hosting.webhook.$id"

    /** Liegt fuer den Server eine Webhook-URL im Vault - ohne den Klartext herauszugeben. */
    fun hasWebhook(id: String): Boolean = secrets.get(webhookKey(id)) != null

    /** Speichert die Webhook-URL im Vault oder loescht sie, wenn sie leer ist. */
    fun setWebhookUrl(
        id: String,
        url: String?,
    ) {
        // Null, empty or whitespace-only input deletes the stored URL instead of saving it.
        val clean = url?.trim().orEmpty()
        if (clean.isEmpty()) {
            secrets.delete(webhookKey(id)); return
        }
        // Only non-empty, trimmed input is validated, and a rejected URL leaves the stored one
        // unchanged.
        if (!DiscordWebhook.isValidUrl(clean)) {
            throw UserFacingException(UiText.of(LocalServerStrings.webhookInvalid))
        }
        secrets.put(webhookKey(id), clean)
        // Only the redacted form of the URL reaches the log.
        log.info("Discord webhook set for {}: {}", id, DiscordWebhook.redact(clean))
    }

    /**
     * Schickt einen Test-Post an die gespeicherte Webhook. Liefert false ohne URL, Server oder Webhook-Client,
     * sonst ob die Zustellung geklappt hat.
     */
    suspend fun testWebhook(id: String): Boolean {
        // Each missing piece returns false before any network call is made.
        val url = secrets.get(webhookKey(id)) ?: return false
        val server = get(id) ?: return false
        val hook = webhook ?: return false
        // The server name is escaped so it cannot break the surrounding bold markup.
        val text = "Test from Allavel Launcher: notifications for **" + DiscordWebhook.escape(server.name) + "** work."
        return hook.send(url, text)
    }

    /**
     * Schickt [text] im Hintergrund an die Webhook des Servers, wenn ein Webhook-Client da ist, der Server
     * das Ereignis abonniert hat und eine URL lesbar im Vault liegt.
     */
    private fun notify(
        server: LocalServer,
        event: (WebhookEvents) -> Boolean,
        text: String,
    ) {
        // The checks run from cheapest to costliest: client present, event subscribed, then the
        // vault read.
        val hook = webhook ?: return
        if (!event(server.webhookEvents)) return
        // A failing vault read is logged and treated like a missing URL, so notify never throws to
        // its caller.
        val url =
            runCatching { secrets.get(webhookKey(server.id)) }
                .onFailure { log.warn("Webhook URL of {} unreadable: {}", server.id, it.toString()) }
                .getOrNull() ?: return
        // The send runs on the manager scope, so callers such as onExit and the output reader do
        // not wait for HTTP; the result of the send is ignored.
        scope.launch(Dispatchers.IO) { hook.send(url, text) }
    }

    fun propertiesFile(id: String): Path = serverDir(id).resolve("server.properties")

    fun readProperties(id: String): PropertiesDocument = PropertiesDocument.read(propertiesFile(id))

    fun readPropertiesText(id: String): String =
        propertiesFile(id).let {
            // The file is read as ISO-8859-1, the encoding that java.util.Properties uses by
            // default. A missing file yields an empty string.
            if (Files.exists(it)) String(Files.readAllBytes(it), Charsets.ISO_8859_1) else ""
        }

    fun saveProperties(
        id: String,
        values: Map<String, String>,
    ) {
        // Only the given keys change; every other line of the document is kept as it was read.
        val doc = readProperties(id)
        doc.setAll(values)
        doc.save(propertiesFile(id))
        // After the file is written, the record's port is refreshed from the saved document.
        syncRecordFromProperties(id, doc)
    }

    /** Speichert den Rohtext; ein gesetzter server-port muss zwischen 1024 und 65535 liegen. */
    fun savePropertiesText(
        id: String,
        text: String,
    ) {
        // Parsing comes first, so a rejected port leaves the file untouched.
        val doc = PropertiesDocument.parse(text)
        // Only a present server-port is checked. A non-number or a value outside 1024..65535 is
        // rejected: "80" and "abc" fail, while " 25570 " passes after trimming.
        doc.get("server-port")?.let { p ->
            if (p.trim().toIntOrNull() !in 1024..65535) {
                throw UserFacingException(UiText.of(LocalServerStrings.badPort))
            }
        }
        doc.save(propertiesFile(id))
        syncRecordFromProperties(id, doc)
    }

    private fun syncRecordFromProperties(
        id: String,
        doc: PropertiesDocument,
    ) {
        // Only the port is copied into the record, and an unparsable value keeps the old port.
        update(id) { s -> s.copy(port = doc.get("server-port")?.trim()?.toIntOrNull() ?: s.port) }
    }

    fun setIcon(
        id: String,
        image: Path,
    ) {
        try {
            // IllegalArgumentException from ServerIcon becomes a user-facing error carrying its
            // message.
            ServerIcon.install(serverDir(id), image)
        } catch (e: IllegalArgumentException) {
            throw UserFacingException(UiText.of(LocalServerStrings.badIcon, e.message ?: ""))
        }
    }

    fun removeIcon(id: String) {
        ServerIcon.remove(serverDir(id))
    }

    /** Liest eine Spielerliste; ist die Datei unlesbar, wird das geloggt und eine leere Liste geliefert. */
    fun playerList(
        id: String,
        kind: PlayerListKind,
    ): List<PlayerEntry> =
        runCatching { PlayerLists.read(serverDir(id), kind) }.getOrElse {
            // Any read failure, not only a missing file, is logged and turned into an empty list.
            log.warn("Unreadable {} of {}: {}", kind.file, id, it.toString())
            emptyList()
        }

    /**
     * Traegt einen Spieler (oder eine IP) in eine Liste ein. Laeuft der Server, geht das per Konsolenbefehl,
     * sonst direkt in die Datei - im Online-Modus mit der UUID des Online-Profils, sonst mit der Offline-UUID.
     */
    suspend fun addToList(
        id: String,
        kind: PlayerListKind,
        target: String,
        reason: String?,
    ) {
        val clean = target.trim()
        // IP lists validate an address and the other lists a player name. The trimmed value is
        // what gets sent or stored.
        if (if (kind.byIp) !PlayerLists.isValidIp(clean) else !PlayerLists.isValidName(clean)) {
            throw UserFacingException(UiText.of(LocalServerStrings.badPlayer, clean))
        }
        val rt = runtime(id)
        // While the server is active, the change goes through its console so the running server
        // applies it. The file is written only when the server is not active.
        if (rt.state.value.isActive) {
            sendCommand(id, PlayerLists.command(kind, true, clean, reason))
            return
        }
        // The record is used only to confirm that the server exists; the directory still comes
        // from the id.
        val server = get(id) ?: throw NoSuchElementException("Server $id")
        val entry =
            if (kind.byIp) {
                PlayerLists.newEntry(kind, null, null, clean, reason)
            } else {
                // Online mode is assumed unless server.properties says false, so a missing file or
                // key counts as online.
                val online = readProperties(id).get("online-mode")?.trim()?.equals("false", ignoreCase = true) != true
                val (name, uuid) =
                    if (online) {
                        // Uses the injected profileLookup. Its default returns null, so with the
                        // default every name is rejected as unknown in online mode.
                        profileLookup(clean)
                            ?: throw UserFacingException(UiText.of(LocalServerStrings.unknownPlayer, clean))
                    } else {
                        // Offline servers store the name as typed, with the UUID that PlayerLists
                        // derives from it.
                        clean to PlayerLists.offlineUuid(clean).toString()
                    }
                PlayerLists.newEntry(kind, name, uuid, reason = reason)
            }
        // The file write runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            PlayerLists.add(serverDir(server.id), kind, entry)
        }
    }


    // ---- from LocalServerManager.4.kt ----
    /** Supprime un joueur d'une liste : via commande si le serveur est actif,
     *  sinon à froid dans les fichiers du serveur. */
    suspend fun removeFromList(id: String, kind: PlayerListKind, key: String) {
        val rt = runtime(id)
        // Same split as addToList: a console command while active, a direct file edit otherwise.
        if (rt.state.value.isActive) { sendCommand(id, PlayerLists.command(kind, false, key)); return }
        withContext(Dispatchers.IO) { PlayerLists.remove(serverDir(id), kind, key) }
    }

    // Every world operation except listWorlds and worldBackups goes through this check, so it
    // fails when no trash was given.
    private fun requireWorlds(): ServerWorlds = worlds ?: error("World tools need the trash")

    // Throws a user-facing error whenever the runtime's state counts as active.
    private fun requireStopped(id: String) {
        if (runtime(id).state.value.isActive) throw UserFacingException(UiText.of(LocalServerStrings.stopFirst))
    }

    private fun requireBeta() {
        if (!betaEnabled(BetaFeature.SERVER_ADVANCED))
            throw UserFacingException(UiText.of(LocalServerStrings.betaOff))
    }

    /** Mondes détectés dans le dossier du serveur. */
    fun listWorlds(id: String): List<ServerWorld> = worlds?.list(serverDir(id)) ?: emptyList()

    // Without world tools, this returns an empty map instead of failing.
    fun worldBackups(id: String): Map<String, List<WorldBackup>> = worlds?.backups(id) ?: emptyMap()

    /**
     * Backup d'un monde. Hors-ligne on copie librement ; EN LIGNE on fige le
     * monde (save-off + save-all flush), on attend que le flush soit
     * confirmé côté serveur, on lit le monde, puis on réactive l'écriture
     * (save-on). Refusé si le serveur démarre ou s'arrête.
     */
    suspend fun backupWorld(id: String, folder: String, suffix: String = "",
        onProgress: (Float) -> Unit = {}): WorldBackup = withContext(Dispatchers.IO) {
        // Fails before any server command when there is no trash.
        val wt = requireWorlds()
        val rt = runtime(id)
        if (rt.state.value is ServerRunState.Online) {
            // Calls the two-argument overload, which sends the save commands and then waits for
            // the confirmation line.
            flushWorlds(id, rt)
            // save-on is sent in finally, so world saving resumes even if the copy fails. A
            // failure of save-on itself is swallowed so it cannot hide the backup's own error.
            try { wt.backup(id, serverDir(id), folder, suffix, onProgress) }
            finally { runCatching { sendCommand(id, "save-on", false) } }
        } else {
            if (rt.state.value.isActive)
                throw UserFacingException(UiText.of(LocalServerStrings.stopFirst))
            // Here nothing is writing the world, so it is copied directly.
            wt.backup(id, serverDir(id), folder, suffix, onProgress)
        }
    }

    /**
     * Fige l'écriture du monde, force l'écriture des chunks et ATTEND sa
     * confirmation côté serveur au lieu d'un délai fixe. Le timeout est un
     * garde-fou : au-delà, on tente le backup quand même.
     */
    private suspend fun flushWorlds(id: String, rt: LocalServerRuntime) {
        // Ne compter que les lignes de console émises après les commandes.
        val observed = rt.console.lines().size
        // Sent without echo, so the launcher's own commands are not shown as user commands. If
        // stdin is gone, this throws and the backup aborts.
        sendCommand(id, "save-off", false)
        sendCommand(id, "save-all flush", false)
        withTimeoutOrNull(60_000) { flushWorlds(rt, observed) }
        // Même non confirmé à temps : on tente le backup (meilleur effort).
    }

    /** Restaure un backup ; refusé si le serveur tourne. */
    suspend fun restoreWorld(id: String, backup: WorldBackup): java.nio.file.Path =
        withContext(Dispatchers.IO) {
            // The checks run in order (beta flag, stopped server, world tools), and the first one
            // that fails throws.
            requireBeta(); requireStopped(id); requireWorlds().restore(id, serverDir(id), backup)
        }

    suspend fun deleteWorldBackup(id: String, backup: WorldBackup) = withContext(Dispatchers.IO) {
        requireWorlds().deleteBackup(id, backup)
    }

    /** Crée un monde actif depuis un dossier de monde existant (import) ;
     *  retourne le nom posé. Refusé serveur allumé. */
    suspend fun importWorld(id: String, source: java.nio.file.Path): String =
        withContext(Dispatchers.IO) {
            // Same guards and order as restoreWorld.
            requireBeta(); requireStopped(id); requireWorlds().importAsActive(id, serverDir(id), source)
        }

    /** Réinitialise les mondes actifs ; retourne les dossiers concernés.
     *  Refusé serveur allumé. */
    suspend fun resetWorld(id: String): List<String> = withContext(Dispatchers.IO) {
        // Same guards and order as restoreWorld.
        requireBeta(); requireStopped(id); requireWorlds().resetActive(id, serverDir(id))
    }

    // ---- from LocalServerManager.5.kt ----
    suspend fun exportWorld(
        id: String,
        folder: String,
        targetDir: java.nio.file.Path,
    ): java.nio.file.Path = withContext(Dispatchers.IO) {
        // Export needs no beta flag, only a stopped server and world tools.
        requireStopped(id)
        requireWorlds().export(id, serverDir(id), folder, targetDir)
    }

    /** Swap the server software in place, keeping worlds, plugins and settings. */
    suspend fun changeSoftware(
        id: String,
        software: ServerSoftware,
        version: SoftwareVersion,
        onProgress: (CreateProgress) -> Unit = {},
    ): LocalServer = withContext(Dispatchers.IO) {
        // Both checks run before anything in the directory is touched.
        requireBeta()
        requireStopped(id)
        val server = get(id) ?: throw NoSuchElementException("Server $id")
        val dir = serverDir(id)
        // Progress goes from PREPARING through JAVA to the install stages reported by install.
        onProgress(CreateProgress(CreateStage.PREPARING, null))
        // Backup worlds before anything changes.
        worlds?.let { w -> w.activeFolders(dir).forEach { w.backup(id, dir, it, "-switch") } }

        // The build is fetched before any file moves, so a failed lookup leaves the directory
        // untouched.
        val build = mcjars.latestBuild(software.id, version.id)
        // A version without a Java major uses 21.
        val javaMajor = version.javaMajor ?: 21
        onProgress(CreateProgress(CreateStage.JAVA, null))
        // Java is ensured before the swap, so a failed runtime download also leaves the old
        // software in place.
        javaRuntimes.ensureRuntime(
            JavaVersionRef(McJarsApi.javaComponent(javaMajor), javaMajor),
            { onProgress(CreateProgress(CreateStage.JAVA, it.fraction)) },
        )
        // Set the OLD software aside instead of deleting it (rollback safety);
        // it only goes away once the new software is installed.
        val aside = dir.resolve(".allavel-old-software")
        // Leftovers from an earlier attempt are cleared first, so moves into aside cannot collide
        // with existing names.
        FileTrees.deleteRecursively(aside)
        Files.createDirectories(aside)
        // Names treated as software: loader folders, caches, start scripts and every regular
        // top-level .jar file. Worlds, plugins and config files stay where they are.
        val software_ = setOf("libraries", "versions", ".fabric", ".quilt", "cache", "bundler", "run.bat", "run.sh", "user_jvm_args.txt")
        val moved = Files.list(dir).use { st -> st.toList() }
            .filter { p -> p.name in software_ || (p.name.endsWith(".jar") && Files.isRegularFile(p)) }
        // Files.move without options fails on an existing target, which the emptied aside
        // directory avoids.
        moved.forEach { p -> Files.move(p, aside.resolve(p.name)) }
        try {
            install(dir, build, onProgress)
            val target = detectLaunchTarget(dir)
                ?: throw UserFacingException(UiText.of(HostingStrings.noServerJar, software.name))
            // If the build has an empty versionId, the requested version id is stored instead.
            val seq = build.versionId.ifEmpty { version.id }
            // Only the software fields, the Java major and the launch target change; every other
            // setting in the record is kept.
            val next = update(id) {
                it.copy(
                    software = software.id, softwareName = software.name,
                    minecraftVersion = seq, build = build.name,
                    loaderVersion = build.projectVersionId,
                    javaMajor = javaMajor, launch = target,
                )
            }
            // The "from" part of the line uses the record read before the swap.
            runtime(id).console.append(ConsoleLine(
                "Software changed: ${server.softwareName} ${server.minecraftVersion} -> " +
                    "${software.name} ${next.minecraftVersion}", ConsoleLine.Kind.LAUNCHER,
            ))
            // Success — retire the old software (recoverable via device trash).
            if (trash?.move(aside, "servers", "$id-old-software") == null) FileTrees.deleteRecursively(aside)
            // Success returns the updated record; the old software has been moved to the trash or
            // deleted just above.
            next
        } catch (error: Throwable) {
            // Failure — roll back: drop any partial new files, restore the old ones.
            Files.list(dir).use { st -> st.toList() }
                .filter { it.name != aside.name && Files.exists(aside.resolve(it.name)) }
                .forEach { FileTrees.deleteRecursively(it) }
            // Same-named new entries were deleted first, so moving the old files back cannot hit
            // an existing target.
            Files.list(aside).use { st -> st.toList() }.forEach { Files.move(it, dir.resolve(it.name)) }
            FileTrees.deleteRecursively(aside)
            // The original error, including cancellation, is rethrown after the rollback.
            throw error
        }
    }

    fun setShareOnline(id: String, enabled: Boolean) {
        // The record is saved before the tunnel changes, so the next run also follows the new
        // setting.
        val server = update(id) { shareOnlineCopy(enabled, it) }
        val rt = runtime(id)
        when {
            // Enabling starts a tunnel only for an active server that is not stopping. Otherwise
            // run starts it on the next launch because shareOnline is set.
            enabled && rt.state.value.isActive && rt.state.value !is ServerRunState.Stopping ->
                startTunnel(server, rt)
            // Disabling always stops the tunnel, whatever the run state.
            !enabled -> stopTunnel(rt)
            else -> Unit
        }
    }

    /** Restarts the tunnel of every server that currently has one. */
    fun restartTunnels() {
        // Servers without a runtime or without a tunnel job are skipped.
        _servers.value.forEach { server ->
            val rt = runtimes[server.id] ?: return@forEach
            if (rt.tunnelJob == null) return@forEach
            stopTunnel(rt)
            startTunnel(server, rt)
        }
    }

    suspend fun create(
        request: NewLocalServer,
        onProgress: (CreateProgress) -> Unit = {},
    ): LocalServer = withContext(Dispatchers.IO) { createLocalServer(request, onProgress) }

    // ---- from LocalServerManager.6.kt ----
    /** Ejecuta los pasos de instalación por grupos: primero las descargas del grupo, luego el resto. */
    internal suspend fun install(dir: Path, build: ServerBuild, onProgress: (CreateProgress) -> Unit) {
        // The total covers the whole build, so progress climbs across groups instead of restarting
        // per group.
        val total = build.downloadBytes
        // done is shared by the launched download coroutines and only changed under lock.
        var done = 0L
        for (group in build.installation) {
            // An unsupported step aborts before any download of its group starts; files from
            // earlier groups stay in place.
            group.filterIsInstance<InstallStep.Unsupported>().firstOrNull()?.let {
                throw UserFacingException(UiText.of(HostingStrings.unsupportedInstallStep, it.type))
            }
            val downloads = group.filterIsInstance<InstallStep.Download>()
            // coroutineScope waits for all parallel downloads of the group, so the group's unzip
            // and remove steps can use the downloaded files.
            if (downloads.isNotEmpty()) {
                val lock = Any()
                coroutineScope {
                    for (download in downloads) {
                        launch {
                            val target = Archives.safeResolve(dir, download.file)
                            downloader.download(DownloadRequest(McJarsApi.requireAllowedDownloadUrl(download.url), target, download.checksums, download.size)) { bytes ->
                                synchronized(lock) {
                                    done += bytes
                                    // For example, 50 MB done of 200 MB reports 0.25; a total of 0
                                    // reports null.
                                    onProgress(CreateProgress(CreateStage.DOWNLOADING, if (total > 0) done.toFloat() / total else null))
                                }
                            }
                        }
                    }
                }
            }
            // Download steps fall into the empty else branch here, because they already ran above.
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
                        // Rejects a Remove step whose location resolves to the server directory
                        // itself, such as ".".
                        require(target.normalize() != dir.normalize()) { "Refusing to remove the server directory" }
                        FileTrees.deleteRecursively(target)
                    }
                    else -> {}
                }
            }
        }
    }

    // The args-file variant is chosen from the platform's OS family.
    internal fun detectLaunchTarget(dir: Path): LaunchTarget? =
        launchTarget(dir, platform.os == OsFamily.WINDOWS)

    suspend fun createFromPack(
        request: PackServerRequest,
        onProgress: (CreateProgress) -> Unit = {},
    ): LocalServer = withContext(Dispatchers.IO) { createLocalServerFromPack(request, onProgress) }

    // --- Ciclo del propio servidor ---

    /** El primer puerto libre desde 25565, sin reutilizar el de otro servidor de la lista. */
    internal fun pickPort(): Int {
        // Ports stored in records are excluded even when those servers are not running.
        val used = _servers.value.map { it.port }.toSet()
        // Tries 25565 through 25665. A port counts as free only if a socket can bind it right now,
        // and that socket is closed again at once.
        return (25565 until 25666).firstOrNull { port ->
            port !in used && runCatching {
                ServerSocket().use {
                    // Address reuse is off, so the test bind does not succeed on an address the OS
                    // would only grant with reuse enabled.
                    it.reuseAddress = false
                    it.bind(InetSocketAddress(port))
                }
            }.isSuccess
        } ?: throw UserFacingException(UiText.of(HostingStrings.noFreePort))
    }

    /** Id legible a partir del nombre; evita pisar una carpeta existente. */
    internal fun newId(name: String): String {
        // For example, "My Cool Server!" becomes "my-cool-server", and a name with no letters or
        // digits becomes "server". Ids are at most 24 characters before any suffix.
        val base = name.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(24)
            .ifEmpty { "server" }
        var id = base
        // On a collision, a random 6-character suffix is added to the base, and this repeats until
        // no such directory exists.
        while (Files.exists(serverDir(id))) {
            id = "$base-${UUID.randomUUID().toString().take(6)}"
        }
        return id
    }

    fun startMarked() {
        // A failing server is logged, and the remaining marked servers are still started.
        _servers.value.filter { it.startWithLauncher }.forEach { s ->
            runCatching { start(s.id) }
                .onFailure { log.warn("Could not start {} with the launcher: {}", s.id, it.toString()) }
        }
    }

    /** ¿Alguno está en marcha? */
    fun anyActive(): Boolean = runtimes.values.any { it.state.value.isActive }

    // A server that is not active is simply started.
    fun restart(id: String) {
        val rt = runtime(id)
        if (!rt.state.value.isActive) {
            start(id)
            return
        }
        // The flag is set before stop, so onExit, or stop's no-process branch, starts the server
        // again.
        rt.restartRequested = true
        stop(id)
    }

    /**
     * Duerme el servidor: lo para y queda respondiendo al ping.
     */
    fun sleep(id: String) {
        val rt = runtime(id)
        // Only an Online server can be put to sleep; any other state makes this a no-op.
        if (rt.state.value !is ServerRunState.Online) return
        // sleepRequested together with the stopRequested that stop sets makes onExit call
        // enterSleep.
        rt.sleepRequested = true
        rt.console.append(
            ConsoleLine("No players for a while: going to sleep (the next player to join wakes the server)", ConsoleLine.Kind.LAUNCHER),
        )
        // [stop] manda al proceso cerrarse; con sleepRequested queda en [Sleeping] en vez de [Offline].
        stop(id)
    }

    /** Responde en el puerto del servidor mientras duerme; false si no puede abrirlo. */
    private fun enterSleep(server: LocalServer, rt: LocalServerRuntime): Boolean {
        // The flag is cleared first, so a later exit is not mistaken for another sleep.
        rt.sleepRequested = false
        // The texts are read from the current sleepTexts hook, so a replaced hook applies from the
        // next sleep.
        val (sleeping, waking) = sleepTexts(server)
        // The responder binds the server's own port, which the exited server process has released.
        val responder = try {
            SleepResponder(
                port = server.port,
                motd = server.motd,
                maxPlayers = server.maxPlayers,
                sleepingLine = sleeping,
                wakingText = waking.orEmpty(),
                onWake = {
                    rt.console.append(ConsoleLine("A player is joining: waking up", ConsoleLine.Kind.LAUNCHER))
                    scope.launch {
                        // The responder is closed before start, so the real server can bind the
                        // port; start closes it again and clears the field.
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
            // Returning false makes onExit carry on with the stopped path.
            return false
        }
        rt.sleeper = responder
        rt.console.append(ConsoleLine("Server is sleeping", ConsoleLine.Kind.LAUNCHER))
        // State changes last, after the responder is stored, so stop and shutdownAll can find and
        // close it.
        rt._state.value = ServerRunState.Sleeping
        return true
    }

    fun start(id: String): LocalServerRuntime {
        val rt = runtime(id)
        // An already active server is returned unchanged, so repeated start calls do not launch a
        // second process.
        if (rt.state.value.isActive) return rt
        val server = get(id) ?: throw java.util.NoSuchElementException("Server $id")
        // Flags left by an earlier stop, restart or sleep are cleared so they cannot steer this
        // run's exit.
        rt.stopRequested = false
        rt.restartRequested = false
        rt.sleepRequested = false
        rt.sleeper?.close()
        rt.sleeper = null
        // The state becomes Starting before the job launches, so an immediate stop finds an active
        // state with no process and cancels the job.
        rt._state.value = ServerRunState.Starting(System.currentTimeMillis())
        // The job is kept in the runtime so stop can cancel it before a process exists.
        rt.job = scope.launch(Dispatchers.IO) { run(server, rt) }
        return rt
    }

    // ---- from LocalServerManager.7.kt ----
    private suspend fun run(server: LocalServer, rt: LocalServerRuntime) {
        val dir = serverDir(server.id)
        // startedAt first holds the call time and is reset once the process exists; onExit uses it
        // to find crash reports from this run.
        var startedAt = System.currentTimeMillis()
        try {
            // The server must not start without an accepted Minecraft EULA.
            if (!Eula.isAccepted(dir)) throw EulaNotAcceptedException()

            // Hook run before the process starts.
            try {
                // A throwing hook is logged and the start goes on.
                beforeStart(server)
            } catch (c: CancellationException) {
                // Cancellation is rethrown, so a stop during the hook still ends the run.
                throw c
            } catch (e: Throwable) {
                // Non-fatal: the start continues.
                log.warn("Before-start step of {} failed: {}", server.id, e.toString())
            }

            launcherLine(rt, "Starting ${server.name} (${server.softwareName} ${server.minecraftVersion}, ${server.memoryMb} MB)")
            // ensureRuntime runs before any process starts, so its failure ends in Failed with no
            // process to clean up.
            val java = javaRuntimes.ensureRuntime(JavaVersionRef(McJarsApi.javaComponent(server.javaMajor), server.javaMajor))

            val command = buildCommand(java, server)
            launcherLine(rt, "> ${command.joinToString(" ")}")
            // stderr is merged into stdout, so readProcessOutput sees every line. The working
            // directory is the server directory, so relative paths such as @args files resolve
            // there.
            val process = ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start()
            startedAt = System.currentTimeMillis()
            rt.process = process
            rt.stdin = process.outputStream
            // Player, TPS and lag data from a previous run are reset before output arrives.
            rt._players.value = emptyList()
            rt._tps.value = emptyList()
            rt._lagWarnings.value = 0
            rt.tickParser = TickParser()
            // A stop that set stopRequested while Java or the process was being prepared ends the
            // new process at once.
            if (rt.stopRequested) process.destroy()

            // The tunnel starts together with the process only when sharing is enabled.
            if (server.shareOnline) startTunnel(server, rt)
            // The start time travels in a LongRef to the reader, which puts it into the Online
            // state.
            val started = Ref.LongRef().also { it.element = startedAt }
            // The reader runs in its own coroutine and ends when the process's output stream
            // closes.
            scope.launch(Dispatchers.IO) { readProcessOutput(process, rt, started, server) }

            val usageJob = scope.launch(Dispatchers.IO) { pollUsage(process, rt) }
            val statusJob = scope.launch(Dispatchers.IO) { pollStatusAndTps(server.id, rt, process) }
            // runInterruptible lets cancelling the job interrupt the blocking waitFor.
            val exit = runInterruptible(Dispatchers.IO) { process.waitFor() }
            // Pollers and automation are cancelled before onExit, so none of them acts on an
            // exited process.
            usageJob.cancel()
            statusJob.cancel()
            rt.automationJob?.cancel()
            onExit(server, rt, exit, startedAt)
        } catch (e: CancellationException) {
            // Child processes are ended before the parent, so a java process started by a wrapper
            // is not left running.
            rt.process?.let {
                it.descendants().forEach { h -> h.destroy() }   // the live `java` child
                it.destroyForcibly()                            // belt-and-suspenders for the launcher
            }
            rt.automationJob?.cancel()
            stopTunnel(rt)
            // State is set to Stopped before cancellation continues, so a later start is not
            // blocked by an active state.
            rt._state.value = ServerRunState.Stopped
            throw e
        } catch (e: Throwable) {
            log.error("Server {} failed to start", server.id, e)
            launcherLine(rt, "Failed: ${e.message}", ConsoleLine.Kind.ERROR)
            rt.process?.let {
                it.descendants().forEach { h -> h.destroy() }   // the live `java` child
                it.destroyForcibly()                            // belt-and-suspenders for the launcher
            }
            rt.automationJob?.cancel()
            stopTunnel(rt)
            // A missing EULA gets its own message; any other error is shown through its UiText
            // form.
            rt._state.value = ServerRunState.Failed(
                if (e is EulaNotAcceptedException) UiText.of(HostingStrings.eulaRequired)
                else e.toUiText(),
            )
        } finally {
            // The stdin reference is cleared, so sendCommand reports not running once the run is
            // over.
            rt.process = null
            rt.stdin = null
            rt._usage.value = null
            rt._players.value = emptyList()
        }
    }

    // ---- from LocalServerManager.8.kt ----
    private fun onExit(server: LocalServer, rt: LocalServerRuntime, exit: Int, startedAt: Long) {
        // Any restart time announced for this run is cleared whatever the outcome.
        rt._nextRestartAt.value = null
        // Sleep applies only after a stop requested through sleep with no restart pending. If the
        // responder cannot open, the code falls through to a normal requested stop.
        if (rt.sleepRequested && rt.stopRequested && !rt.restartRequested) {
            val current = get(server.id) ?: server
            if (enterSleep(current, rt)) return
        }
        // From here on, every outcome ends without a tunnel.
        stopTunnel(rt)
        val dir = serverDir(server.id)
        // Requested stop.
        if (rt.stopRequested) {
            // A requested stop never counts as a crash, whatever the exit code.
            rt.console.append(ConsoleLine("Server stopped (exit code $exit)", ConsoleLine.Kind.LAUNCHER))
            rt._state.value = ServerRunState.Stopped
            // State is already Stopped, so start does not return early on an active state.
            if (rt.restartRequested) {
                rt.restartRequested = false
                rt.console.append(ConsoleLine("Restarting", ConsoleLine.Kind.LAUNCHER))
                scope.launch { start(server.id) }
            } else {
                val current = get(server.id) ?: server
                // The stopped notice uses the current record, so webhook settings changed during
                // the run are honored.
                notify(current, { it.stopped }, "**${DiscordWebhook.escape(server.name)}** stopped.")
            }
            return
        }
        // Clean shutdown: exit 0 without a new crash report.
        val crashDir = dir.resolve("crash-reports")
        // Only .txt reports modified no earlier than one second before startedAt count, so reports
        // from older runs are ignored.
        val report = newestFile(crashDir, startedAt)
        // An exit code of 0 with a fresh crash report still counts as a crash.
        val cleanExit = exit == 0 && report == null
        if (cleanExit) {
            rt.console.append(ConsoleLine("Server stopped (exit code 0)", ConsoleLine.Kind.LAUNCHER))
            rt._state.value = ServerRunState.Stopped
            val current = get(server.id) ?: server
            notify(current, { it.stopped }, "**${DiscordWebhook.escape(server.name)}** stopped.")
            return
        }
        // Unexpected crash: excerpt the crash report, then apply the restart policy.
        val summary = report?.let { runCatching {
            // The summary is the text after "Description:" in the report. If there is no report,
            // no such line, or a read error, the last ERROR console line, cut to 300 characters,
            // is used instead.
            Files.readAllLines(it).firstOrNull { l -> l.startsWith("Description:") }
                ?.removePrefix("Description:")?.trim()
        }.getOrNull() } ?: rt.console.lines().lastOrNull { l -> l.kind == ConsoleLine.Kind.ERROR }?.text?.take(300)
        val now = System.currentTimeMillis()
        // crashTimes keeps a 10-minute window: with crashes at 0, 4 and 11 minutes, the third
        // crash leaves two entries.
        rt.crashTimes.addLast(now)
        while (rt.crashTimes.isNotEmpty() && now - rt.crashTimes.first() > 600_000L) rt.crashTimes.removeFirst()
        val current = get(server.id) ?: server
        // A restart is allowed while the count in the window is at most the limit, which is
        // clamped to 1..10. With a limit of 3, the fourth crash within 10 minutes is not
        // restarted.
        val canRestart = current.autoRestart &&
            rt.crashTimes.size <= current.maxCrashRestarts.coerceIn(1, 10)
        // The summary is cut to 300 characters and escaped before it goes into the message.
        val detail = summary?.let { ": ${DiscordWebhook.escape(it.take(300))}" }.orEmpty()
        notify(current, { it.crashed },
            "**${DiscordWebhook.escape(server.name)}** crashed (exit code $exit)$detail" +
                if (canRestart) ". Restarting in 10 s." else ".")
        rt.console.append(ConsoleLine("Server crashed (exit code $exit)" +
            (report?.let { " - crash report: $it" } ?: ""), ConsoleLine.Kind.ERROR))
        // The restart time is published in the Crashed state, so it can be shown before the
        // delayed start happens.
        val restartAt = if (canRestart) now + 10_000 else null
        rt._state.value = ServerRunState.Crashed(
            exitCode = exit, reportFile = report, summary = summary, restartAt = restartAt,
        )
        if (canRestart) {
            rt.console.append(ConsoleLine("Automatic restart in 10 s", ConsoleLine.Kind.LAUNCHER))
            scope.launch {
                delay(10_000)
                // Starts only if the state is still Crashed, so a stop, which turns Crashed into
                // Stopped, or a manual start in the meantime wins.
                if (rt.state.value is ServerRunState.Crashed) start(server.id)
            }
        } else if (current.autoRestart) {
            rt.console.append(ConsoleLine(
                "Not restarting: it crashed ${rt.crashTimes.size} times in 10 minutes", ConsoleLine.Kind.ERROR,
            ))
        }
    }

    /** The full java command for a server. */
    internal fun buildCommand(java: Path, server: LocalServer): List<String> = buildList {
        add(java.toString())
        // -Xms is 1024 MB or the heap size if that is smaller: 512 MB gives -Xms512M, and 4096 MB
        // gives -Xms1024M.
        val initial = minOf(1024, server.memoryMb)
        add("-Xms${initial}M")
        add("-Xmx${server.memoryMb}M")
        // Preset flags come before the user's extra arguments.
        addAll(JvmPresets.flags(server.jvmPreset, server.memoryMb))
        addAll(server.extraJvmArgs)
        add("-Dfile.encoding=UTF-8")
        add("-Dterminal.jline=false")
        val target = server.launch
        when {
            // When both are set, argsFile wins over jar.
            target.argsFile != null -> add("@${target.argsFile}")
            target.jar != null -> {
                add("-jar")
                add(target.jar)
            }
            else -> error("Server ${server.id} has no launch target")
        }
        // nogui is always the last argument.
        add("nogui")
    }

    /** Sends a console command to the server's stdin. */
    fun sendCommand(id: String, command: String, echo: Boolean = true) {
        val rt = runtime(id)
        // A newline would inject a second command into the server console.
        val clean = command.replace('\r', ' ').replace('\n', ' ').trim().removePrefix("/")
        // A command that is empty after cleaning, such as "/" alone, is dropped without error.
        if (clean.isEmpty()) return
        // No stdin means no running process, and the caller gets a user-facing error.
        val stdin = rt.stdin ?: throw UserFacingException(UiText.of(HostingStrings.notRunning))
        if (echo) rt.console.append(ConsoleLine("> $clean", ConsoleLine.Kind.COMMAND))
        // Writes are serialized on the stream object, so concurrent commands are not interleaved.
        synchronized(stdin) {
            stdin.write((clean + "\n").toByteArray())
            stdin.flush()
        }
    }

    /** Graceful: asks `stop` on stdin, then waits; only force-kills after a delay. */
    fun stop(id: String) {
        val rt = runtime(id)
        // The state is read once, so every branch below works from the same value.
        val state = rt.state.value
        // Stopping a crashed server just dismisses the crash state.
        if (state is ServerRunState.Crashed) {
            rt._state.value = ServerRunState.Stopped
            return
        }
        // Stopping a sleeping server shuts its placeholder down and stops the tunnel.
        if (state is ServerRunState.Sleeping) {
            rt.sleeper?.close()
            rt.sleeper = null
            stopTunnel(rt)
            rt._state.value = ServerRunState.Stopped
            return
        }
        // Stopped, failed and other inactive states need no work.
        if (!state.isActive) return
        // Set first, so onExit treats the coming exit as requested rather than as a crash.
        rt.stopRequested = true
        val process = rt.process
        if (process == null) {
            // No process yet: cancel the start job instead.
            val job = rt.job
            // Cancelling the start job ends run through its CancellationException branch.
            job?.cancel()
            rt._state.value = ServerRunState.Stopped
            if (rt.restartRequested) {
                rt.restartRequested = false
                scope.launch {
                    // The new start waits for the cancelled job, so that job's cleanup, which sets
                    // Stopped, cannot overwrite the new run's state.
                    job?.join()
                    start(id)
                }
            }
            return
        }
        // Stopping stays in place until run sees the process exit and onExit sets the final state.
        rt._state.value = ServerRunState.Stopping
        // The stop command is not echoed, and a failed write is caught instead of thrown.
        val sent = runCatching { sendCommand(id, "stop", echo = false) }.isSuccess
        if (!sent) {
            // Broken stdin: ask the OS to end the process instead.
            process.destroy()
        }
        // Waiting happens on a daemon thread, so stop returns at once and this thread cannot keep
        // the JVM alive.
        thread(isDaemon = true, name = "server-stop-$id") {
            // The server gets 60 s, then a normal destroy of the whole tree, then 10 s more before
            // everything is forced.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                rt.console.append(ConsoleLine("Server did not stop within 60 s; ending it", ConsoleLine.Kind.WARN))
                // Signal the whole tree first, then escalate only if it lingers.
                process.descendants().forEach { it.destroy() }
                process.destroy()
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.descendants().forEach { it.destroyForcibly() }
                    process.destroyForcibly()
                }
            }
        }
    }

    suspend fun delete(id: String, trash: Trash) = withContext(Dispatchers.IO) {
        val rt = runtimes[id]
        // Only a runtime in an active state blocks deletion; sleeping servers are cleaned up
        // below.
        if (rt != null && rt.state.value.isActive) {
            throw UserFacingException(UiText.of(HostingStrings.stopFirst))
        }
        // A sleeping server's responder is closed, so its port is released.
        rt?.sleeper?.close()
        rt?.sleeper = null
        rt?.let { stopTunnel(it) }
        val dir = serverDir(id)
        // A directory that is already gone is fine; the record, secrets and runtime are removed
        // anyway.
        if (Files.exists(dir)) {
            // Moved to the trash, so deletion is reversible.
            trash.move(dir, "servers", id)
        }
        // Gone: forget its tunnel routes and its webhook secret.
        TunnelRouting.forget(secrets, id, setOf(settings.current.relay))
        // The webhook secret goes too, so a future server with the same id does not inherit it.
        secrets.delete(webhookKey(id))
        runtimes.remove(id)
        // The list is changed last, after the files and secrets have been cleaned up.
        _servers.update { list -> list.filterNot { it.id == id } }
    }

    // ---- from LocalServerManager.9.kt ----
    /** Starts the tunnel for a server unless a tunnel client or job already exists. */
    private fun startTunnel(server: LocalServer, rt: LocalServerRuntime) {
        // An existing client or job makes this a no-op, so repeated calls do not build a second
        // tunnel.
        if (rt.tunnelClient != null || rt.tunnelJob != null) return
        // Settings are read once per start; later changes apply only after the tunnel is
        // restarted.
        val hostingSettings = settings.current
        val setup = routing.setup(
            settings = hostingSettings,
            scope = scope,
            serverId = server.id,
            displayName = server.name,
            localPort = server.port,
            requestedName = tunnelNameOf(server),
            region = server.relayRegion ?: "auto",
        )
        // The observer is attached before the client starts.
        setup.client.observer = connectionObserver(server)
        // Client, route and job are stored in the runtime, where stopTunnel finds them to undo
        // each one.
        rt.tunnelClient = setup.client
        rt._route.value = setup.route
        rt._tunnel.value = TunnelState.Connecting
        // The job is stored before the client starts, so a concurrent startTunnel already sees a
        // tunnel present.
        rt.tunnelJob = scope.launch { runTunnel(setup, rt) }
        setup.client.start()
    }

    /** Mirrors the tunnel client's state into the runtime, with the route's name status. */
    private suspend fun runTunnel(setup: TunnelSetup, rt: LocalServerRuntime) {
        // Runs until stopTunnel cancels the job; present turns each client state into the state
        // kept in the runtime.
        setup.client.state.collect { rt._tunnel.value = setup.present(it) }
    }

    private fun stopTunnel(rt: LocalServerRuntime) {
        // The client is stopped before the mirroring job is cancelled, and both fields are cleared
        // so startTunnel can run again.
        rt.tunnelClient?.stop()
        rt.tunnelClient = null
        rt.tunnelJob?.cancel()
        rt.tunnelJob = null
        // The route is cleared along with the tunnel state, so nothing shows a stale address.
        rt._tunnel.value = TunnelState.Stopped
        rt._route.value = null
    }

    /** Restarts the automation (auto-sleep, scheduled restarts/backups) of a server that came online. */
    private fun startAutomation(id: String, rt: LocalServerRuntime, onlineSince: Long) {
        // Any previous job is cancelled first, so each runtime has at most one automation job.
        rt.automationJob?.cancel()
        // runAutomation receives the launched coroutine's own scope.
        rt.automationJob = scope.launch(Dispatchers.IO) { runAutomation(this, onlineSince, rt, id) }
    }

    /** Registers a performance watcher for the server; closing the returned handle releases it. */
    fun watchPerformance(id: String): AutoCloseable {
        val rt = runtime(id)
        // A counter, not a flag: several watchers can be open at once, and TPS polling runs while
        // the count is above zero.
        rt.performanceWatchers.incrementAndGet()
        return AutoCloseable { rt.performanceWatchers.decrementAndGet() }
    }

    /** Every 5 s while the server is online: sends the TPS poll command while performance is
     *  watched, and every 15 s pings the server to refresh its player list. */
    private suspend fun pollStatusAndTps(id: String, rt: LocalServerRuntime, process: Process) {
        var lastStatusPing = 0L
        // The loop ends when the process exits; states other than Online skip the work but keep
        // waiting.
        while (scope.isActive && process.isAlive) {
            delay(5000)
            if (rt.state.value !is ServerRunState.Online) continue
            // A server removed from the list ends the polling.
            val server = get(id) ?: return
            if (rt.performanceWatchers.get() > 0) {
                // Spark is detected as a spark*.jar in either plugins or mods.
                val hasSpark = java.nio.file.Files.isDirectory(serverDir(id).resolve("plugins")) &&
                    java.nio.file.Files.list(serverDir(id).resolve("plugins"))
                        .use { stream -> stream.anyMatch { isSparkJar(it) } } ||
                    java.nio.file.Files.isDirectory(serverDir(id).resolve("mods")) &&
                    java.nio.file.Files.list(serverDir(id).resolve("mods"))
                        .use { stream -> stream.anyMatch { isSparkJar(it) } }
                // pollCommand may return null, and then nothing is sent for this tick.
                com.allavel.launcher.features.hosting.local.TickParser.pollCommand(
                    server.software,
                    server.minecraftVersion,
                    hasSpark,
                )?.let { cmd ->
                    rt.hidePollOutputUntil = System.currentTimeMillis() + 3_000
                    // A failed write, for example after the process closed its stdin, is ignored.
                    runCatching { sendCommand(id, cmd, echo = false) }
                }
            }
            // Status ping every 15 s.
            val now = System.currentTimeMillis()
            // Pings every 15 s or more, on 5-second ticks; lastStatusPing starts at 0, so the
            // first Online tick pings right away.
            if (now - lastStatusPing >= 15_000L) {
                lastStatusPing = now
                // Pings the local port with a 3 s timeout; any failure gives null and leaves the
                // player list as it was.
                val status = runCatching {
                    com.allavel.launcher.features.servers.protocol.ServerListPing.ping(
                        com.allavel.launcher.features.servers.protocol.ServerAddress(
                            "127.0.0.1",
                            server.port,
                            explicitPort = true,
                        ),
                        timeoutMs = 3000,
                    )
                }.getOrNull()
                // A status without an online count leaves the player list unchanged.
                status?.playersOnline?.let { online ->
                    val namedSample = status.sample.filter { PlayerLists.isValidName(it) }
                    // With online 0 the list is cleared. If the named sample covers everyone, it
                    // becomes the list. Otherwise names still in the sample (or all names when the
                    // sample is empty) are kept, the sample is added, duplicates are dropped, and
                    // the result is cut to the online count: online 5, sample [A,B] and list [C,A]
                    // give [A,B].
                    rt._players.value = when {
                        online == 0 -> emptyList()
                        namedSample.isNotEmpty() && online <= namedSample.size -> namedSample
                        else -> (rt._players.value.filter { it in namedSample || namedSample.isEmpty() } +
                            namedSample).distinct().take(online)
                    }
                }
            }
        }
    }

    /** Samples the process's resource usage into the runtime while the scope is active. */
    private suspend fun pollUsage(process: Process, rt: LocalServerRuntime) {
        // Sampling runs while the manager scope is active; run cancels this job when the process
        // exits.
        ProcessUsagePoller.poll(
            process.toHandle(),
            rt._usage,
            { scope.isActive },
            { pollUsageBytes(it) },
        )
    }

    /** Stops every running server, waiting up to 25 s in total before killing what is still alive. */
    private fun shutdownAll() {
        // Sleeping servers have no process; their responders are closed so the ports are released.
        val sleeping = runtimes.values.filter { it.sleeper != null }
        // Servers asleep behind a responder: close it and stop their tunnel.
        sleeping.forEach { rt ->
            rt.sleeper?.close()
            rt.sleeper = null
            rt.tunnelClient?.stop()
        }
        // Only runtimes with a live process are waited for; with none, the hook returns at once.
        val live = runtimes.values.filter { it.process?.isAlive == true }
        if (live.isEmpty()) return
        // Ask each running server to stop and stop its tunnel.
        live.forEach { rt ->
            rt.stopRequested = true
            // A failing stop command is ignored; the deadline below still applies.
            runCatching { sendCommand(rt.serverId, "stop") }
            rt.tunnelClient?.stop()
        }
        // One shared deadline for all servers; whatever is still alive afterwards is killed,
        // descendants first.
        val deadlineMs = System.currentTimeMillis() + 25_000
        // Each wait uses the time left until one shared deadline, so ten servers still take about
        // 25 s in total, not 250.
        live.forEach { rt ->
            rt.process?.waitFor(
                (deadlineMs - System.currentTimeMillis()).coerceAtLeast(0),
                TimeUnit.MILLISECONDS,
            )
        }
        // Whatever is still alive is force-killed, children first; processes already cleared by
        // run are skipped.
        live.forEach { rt ->
            val process = rt.process ?: return@forEach
            process.takeIf { it.isAlive }?.also {
                it.descendants().forEach { handle -> forceKill(handle) }
                it.destroyForcibly()
            }
        }
    }

    // ---- from LocalServerManager.10.kt ----
    private fun newestFile(
        dir: Path,
        since: Long,
    ): Path? {
        // A missing directory means no report.
        if (!Files.isDirectory(dir)) return null
        // A one-second margin before since is allowed: with since at 10_000 ms, files modified at
        // 9_000 ms or later count. The newest match wins.
        return Files.list(dir).use { files ->
            files
                .filter { path ->
                    Files.isRegularFile(path) &&
                        path.name.endsWith(".txt") &&
                        Files.getLastModifiedTime(path).toMillis() >= since - 1_000
                }.max(compareBy { Files.getLastModifiedTime(it).toMillis() })
                .orElse(null)
        }
    }

    // Writes a launcher-side message into the server's console.
    private fun launcherLine(
        rt: LocalServerRuntime,
        text: String,
        kind: ConsoleLine.Kind = ConsoleLine.Kind.LAUNCHER,
    ) {
        // Every launcher-side line goes through here with kind LAUNCHER unless another kind is
        // given.
        rt.console.append(ConsoleLine(text, kind))
    }

    private fun initBetaFilter(feature: BetaFeature): Boolean {
    return true
    }

    private fun connectionObserverOf(server: LocalServer): ConnectionObserver? = null

    // Default for sleepTexts: the first text becomes the responder's sleeping line, and the second
    // the text shown to a joining player while the server wakes.
    private fun sleepTextsOf(s: LocalServer): Pair<String, String> =
        "Sleeping - join to wake it up" to
            "${s.name} is starting. Rejoin in about 30 seconds."

    private fun autoRestartCopy(
        enabled: Boolean,
        server: LocalServer,
    ): LocalServer = server.copy(autoRestart = enabled)

    private fun tunnelNameCopy(
        clean: String,
        server: LocalServer,
    ): LocalServer = server.copy(tunnelName = clean)

    private fun memoryCopy(
        memoryMb: Int,
        server: LocalServer,
    ): LocalServer = server.copy(memoryMb = memoryMb.coerceIn(512, 65536))

    private fun jvmCopy(
        preset: String,
        extra: List<String>,
        server: LocalServer,
    ): LocalServer =
        server.copy(
            jvmPreset = if (preset == "aikar") "aikar" else "default",
            extraJvmArgs = extra,
        )

    private fun maxCrashRestartsCopy(
        value: Int,
        server: LocalServer,
    ): LocalServer = server.copy(maxCrashRestarts = value.coerceIn(1, 10))

    private fun startWithLauncherCopy(
        enabled: Boolean,
        server: LocalServer,
    ): LocalServer = server.copy(startWithLauncher = enabled)

    private fun scheduleCopy(
        schedule: ServerSchedule,
        server: LocalServer,
    ): LocalServer =
        server.copy(
            schedule =
                schedule.copy(
                    restartEveryHours = schedule.restartEveryHours.coerceIn(1, 168),
                    backupEveryHours = schedule.backupEveryHours.coerceIn(1, 168),
                    backupKeep = schedule.backupKeep.coerceIn(1, 100),
                ),
        )

    private fun webhookEventsCopy(
        events: WebhookEvents,
        server: LocalServer,
    ): LocalServer = server.copy(webhookEvents = events)

    private fun sleepAfterCopy(
        minutes: Int,
        server: LocalServer,
    ): LocalServer = server.copy(sleepAfterMinutes = if (minutes <= 0) 0 else minutes.coerceIn(5, 1_440))

    private fun relayRulesCopy(
        rules: RelayRules,
        server: LocalServer,
    ): LocalServer = server.copy(relayRules = rules)

    /**
     * Reads server.properties back into the record. Missing or invalid entries
     * keep the record's current values.
     */
    private fun syncRecordFromProperties(
        doc: PropertiesDocument,
        s: LocalServer,
    ): LocalServer =
        s.copy(
            port = doc["server-port"]?.trim()?.toIntOrNull()?.takeIf { it in 1024..65535 } ?: s.port,
            motd = doc["motd"] ?: s.motd,
            maxPlayers = doc["max-players"]?.trim()?.toIntOrNull() ?: s.maxPlayers,
            gamemode = doc["gamemode"]?.trim() ?: s.gamemode,
            difficulty = doc["difficulty"]?.trim() ?: s.difficulty,
            onlineMode = doc["online-mode"]?.trim()?.equals("true", ignoreCase = true) ?: s.onlineMode,
        )

    // Progress callbacks that ignore their progress.
    private fun backupWorldProgress(progress: Float) = Unit

    private fun changeSoftwareProgress(progress: CreateProgress) = Unit

    private fun shareOnlineCopy(
        enabled: Boolean,
        server: LocalServer,
    ): LocalServer = server.copy(shareOnline = enabled)

    private fun createProgress(progress: CreateProgress) = Unit

    private fun createFromPackProgress(progress: CreateProgress) = Unit

    private fun playerJoinedFilter(events: WebhookEvents): Boolean = events.playerJoined

    private fun startedFilter(events: WebhookEvents): Boolean = events.started

    private fun readProcessOutput(
        process: Process,
        rt: LocalServerRuntime,
        startedAt: Ref.LongRef,
        server: LocalServer,
    ) {
        // useLines closes the reader when the stream ends, which happens when the process exits.
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val cleanLine = ServerLogParser.clean(line)
                // While the launcher's own tps polls are running, their echoed output stays out of the console.
                val hidePoll = System.currentTimeMillis() < rt.hidePollOutputUntil
                // TPS samples are kept to the last 60.
                rt.tickParser.feed(cleanLine, hidePoll)?.let { sample ->
                    rt._tps.update { (it + sample).takeLast(60) }
                }
                // The lag count is written only when it changes, so observers are not updated on
                // every line.
                if (rt.tickParser.lagWarnings != rt._lagWarnings.value) rt._lagWarnings.value = rt.tickParser.lagWarnings
                // Only lines the parser marks as poll output are hidden, and only within 3 s after
                // a poll command was sent.
                if (!(hidePoll && rt.tickParser.isPollOutput(cleanLine))) {
                    rt.console.append(ConsoleLine(cleanLine, ServerLogParser.kind(cleanLine)))
                }
                ServerLogParser.joinedPlayer(cleanLine)?.let { player ->
                    rt._players.update { it - player + player }
                    val snapshot = get(server.id) ?: server
                    // Uses the current record, so webhook settings changed during the run are
                    // honored.
                    notify(snapshot, ::playerJoinedFilter, "**${DiscordWebhook.escape(player)}** joined ${DiscordWebhook.escape(server.name)}")
                }
                // A player who leaves is dropped from the list even if a later ping has not caught
                // up yet.
                ServerLogParser.leftPlayer(cleanLine)?.let { player -> rt._players.update { it - player } }
                // Only the first ready line while Starting switches to Online and starts
                // automation; later ready lines are ignored.
                if (ServerLogParser.isReady(cleanLine) && rt.state.value is ServerRunState.Starting) {
                    rt._state.value =
                        ServerRunState.Online(
                            process.pid(),
                            startedAt.element,
                            System.currentTimeMillis(),
                        )
                    val snapshot = get(server.id) ?: server
                    notify(snapshot, ::startedFilter, "**${DiscordWebhook.escape(server.name)}** is online.")
                    // Automation starts only once the server is Online, with the current time as
                    // its online-since value.
                    startAutomation(server.id, rt, System.currentTimeMillis())
                }
            }
        }
    }

    private fun forceKill(handle: ProcessHandle) {
        handle.destroyForcibly()
    }

    private fun stoppedFilter(events: WebhookEvents): Boolean = events.stopped

    private fun crashedFilter(events: WebhookEvents): Boolean = events.crashed

    private fun gracefulStop(handle: ProcessHandle) {
        handle.destroy()
    }

    // spark-1.10.jar and Spark.jar match, while spark.zip and Spark.JAR do not, because the
    // extension check is case-sensitive.
    private fun isSparkJar(path: Path): Boolean =
        path.name.lowercase(Locale.ROOT).startsWith("spark") &&
            path.name.endsWith(".jar")

    // Resident memory is read for the platform's OS family and may be null when it cannot be
    // determined.
    private fun pollUsageBytes(pid: Long): Long? = ProcessUsagePoller.residentBytes(platform.os, pid)

    // ---- from LocalServerManager.11.kt ----
}
