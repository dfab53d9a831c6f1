package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.hosting.HostingSettingsRepository
import com.allavel.launcher.features.hosting.TunnelRouting
import com.allavel.launcher.features.hosting.tunnel.ConnectionObserver
import com.allavel.launcher.features.hosting.tunnel.TunnelNames
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.i18n.TextKey
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.nullable
import org.slf4j.LoggerFactory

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
) {
    // Without a given routing, a default one is built that has no extra sources.
    private val routing: TunnelRouting =
        routing ?: TunnelRouting(secrets, null, { null }, { null })

    /** Welten-Verwaltung mit Papierkorb — null ohne Papierkorb. */
    val worlds: ServerWorlds? = trash?.let { ServerWorlds(backupsRoot, it) }

    private val webhook = http?.let { DiscordWebhook(it) }

    private val log = LoggerFactory.getLogger(LocalServerManager::class.java)

    // Runs loadAll() during construction, so it must stay below the log property; declared
    // earlier, log would still be null when an unreadable record is reported.
    private val _servers = MutableStateFlow(loadAll())
    val servers: StateFlow<List<LocalServer>> = _servers.asStateFlow()

    private val runtimes = ConcurrentHashMap<String, LocalServerRuntime>()

    /** Liefert den Verbindungsbeobachter fuer einen Server. */
    @Volatile
    var connectionObserver: (LocalServer) -> ConnectionObserver = { ConnectionObserver(it) }

    /** Wird vor dem Start eines Servers aufgerufen. */
    @Volatile
    var beforeStart: suspend (LocalServer) -> Unit = {}

    /** Texte fuer den Schlafmodus eines Servers. */
    @Volatile
    var sleepTexts: (LocalServer) -> Pair<String, String?> = { s ->
        TextKey.COMMAND_SLEEP_WAKE_WORD.resolveForSpeech(s.locale) to
            TextKey.COMMAND_SLEEP_WAKE_NOPLAYERS.resolveForSpeech(s.locale)
    }

    init {
        // Beim Beenden des Launchers alle Server stoppen.
        Runtime.getRuntime().addShutdownHook(Thread(::shutdownAll, "allavel-servers-shutdown"))
    }

    /** Serialisiert Record-Schreiben. */
    private val recordLock = Any()

    fun get(id: String): LocalServer? = _servers.value.firstOrNull { it.id == id }

    fun serverDir(id: String): Path = root.resolve(id)

    // On a ConcurrentHashMap, getOrPut hands all callers one stored instance, though the
    // constructor may run more than once under contention.
    fun runtime(id: String): LocalServerRuntime = runtimes.getOrPut(id) { LocalServerRuntime(id) }

    private fun record(dir: Path): JsonFileStore<LocalServer?> {
        return JsonFileStore(dir.resolve(RECORD), LocalServer.serializer().nullable) { null }
    }

    private fun loadAll(): List<LocalServer> {
        if (!Files.isDirectory(root)) return emptyList()
        // use closes the directory stream. Folders without a record file are skipped, and a record
        // that yields null is logged and dropped.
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

    internal fun save(server: LocalServer) {
        synchronized(recordLock) {
            record(serverDir(server.id)).set(server)
            // Replaces the entry with the same id, then re-sorts by lowercase name to keep the
            // order loadAll() gives; names "b" and "A" end up as "A", "b".
            _servers.update { (it.filterNot { x -> x.id == server.id } + server).sortedBy { s -> s.name.lowercase() } }
        }
    }

    /**
     * Den [LocalServer]-Record unter Sperre umaendern und speichern.
     */
    fun update(id: String, transform: (LocalServer) -> LocalServer): LocalServer {
        // The same lock is taken again inside save(); JVM monitors are reentrant, so read,
        // transform and write happen as one step against other writers.
        synchronized(recordLock) {
            val next = get(id)?.let(transform) ?: throw NoSuchElementException("Server $id")
            save(next)
            return next
        }
    }

    /** Auto-Neustart an/aus. */
    fun setAutoRestart(id: String, enabled: Boolean) {
        update(id) { it.copy(autoRestart = enabled) }
    }

    /** Der Tunnelname — selbst festgelegt oder aus dem Namen vorgebildet. */
    fun tunnelNameOf(server: LocalServer): String =
        server.tunnelName ?: TunnelNames.suggest(server.name)

    /**
     * Den Tunnelnamen aendern. Laeuft der Tunnel, wird er mit dem neuen Namen
     * neu gestartet.
     */
    fun setTunnelName(id: String, name: String) {
        val clean = TunnelNames.normalize(name)
        // A bad name throws before anything is stored.
        TunnelNames.problem(clean)?.let { problem ->
            throw UserFacingException(UiText.of(LocalServerStrings.nameProblem(problem)))
        }
        // Saved before the restart, so startTunnel sees the new name.
        val server = update(id) { it.copy(tunnelName = clean) }
        // Looks up without creating, so a server that never ran gets no runtime here.
        val rt = runtimes[id] ?: return
        // Restarts the tunnel only if it is running: stop first, then start under the newly saved
        // name.
        if (rt.tunnelJob != null) {
            stopTunnel(rt)
            startTunnel(server, rt)
        }
    }

    /** Arbeitsspeicher in Megabyte setzen. */
    fun setMemory(id: String, memoryMb: Int) {
        update(id) { it.copy(memoryMb = memoryMb) }
    }

    /** JVM-Voreinstellung und zusaetzliche JVM-Optionen setzen; [extraText] wird geprueft. */
    fun setJvm(id: String, preset: String, extraText: String) {
        // A bad option becomes a user-facing error, and the record stays unchanged.
        val extra = try {
            JvmPresets.parseExtra(extraText)
        } catch (e: IllegalArgumentException) {
            throw UserFacingException(UiText.of(LocalServerStrings.badJvmOption, e.message ?: ""))
        }
        update(id) { it.copy(jvmPreset = preset, jvmExtra = extra) }
    }

    /** Hoechstzahl der Neustarts nach Abstuerzen setzen. */
    fun setMaxCrashRestarts(id: String, value: Int) {
        update(id) { it.copy(maxCrashRestarts = value) }
    }

    /** Mit dem Launcher mitstarten an/aus. */
    fun setStartWithLauncher(id: String, enabled: Boolean) {
        update(id) { it.copy(startWithLauncher = enabled) }
    }

    /** Zeitplan setzen. Der Neustart braucht die Beta-Funktion SERVER_ADVANCED;
     *  die Uhrzeit des taeglichen Neustarts wird geprueft. */
    fun setSchedule(id: String, schedule: ServerSchedule) {
        // The beta check applies only when turning restart on; turning it off is always allowed.
        if (schedule.restartEnabled && !betaEnabled(BetaFeature.SERVER_ADVANCED)) {
            throw UserFacingException(UiText.of(LocalServerStrings.betaOff))
        }
        // The time is checked only for an enabled daily restart; a bad value throws
        // IllegalArgumentException.
        require(!schedule.restartEnabled || !schedule.restartDaily ||
            ServerScheduler.parseTime(schedule.restartTime) != null) {
            "Bad time ${schedule.restartTime}"
        }
        update(id) { it.copy(schedule = schedule) }
    }

    /** Welche Discord-Meldungen gesendet werden. */
    fun setWebhookEvents(id: String, events: WebhookEvents) {
        update(id) { it.copy(webhookEvents = events) }
    }

    companion object {

        private const val RECORD = "allavel-server.json"
        private const val DEFAULT_JAVA = 21
        /**
         * 10 000 ms is 10 seconds.
         */
        private const val RESTART_DELAY_MS = 10_000L
        /**
         * 20 000 ms is 20 seconds.
         */
        private const val AUTOMATION_TICK_MS = 20_000L
        const val AUTO_SUFFIX = "-auto"
    }
}
