package com.allavel.launcher.features.hosting.relay

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.hosting.tunnel.ConnectionObserver
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import org.slf4j.LoggerFactory

/**
 * Erfasst, wer sich übers Relay einwählt — pro Server ein eigenes Log, das die
 * UI live anzeigt und fürs Sperren nutzt.
 *
 * Das Land wird nur aufgelöst, wenn die Anzeige aktiviert ist ([countriesOn]).
 * Nur [MAX_EVENTS] Einträge bleiben erhalten, damit ein Flood die Platte nicht
 * vollschreibt.
 */
class ConnectionInsights(
    internal val root: Path,
    private val scope: CoroutineScope,
    internal val geo: GeoIpDatabase?,
    internal val countriesOn: () -> Boolean,
) {
    private val logs = ConcurrentHashMap<String, MutableStateFlow<List<ConnectionEvent>>>()
    private val dirty = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so an id like "a/b" is
     * stored as "a_b.json" inside root.
     */
    internal fun file(serverId: String): Path =
        root.resolve("${serverId.replace(Regex("[^A-Za-z0-9._-]"), "_")}.json")

    internal fun flow(serverId: String): MutableStateFlow<List<ConnectionEvent>> = logs.getOrPut(serverId) {
        // Offene Einträge vom letzten Lauf sind tot — als Verlauf weiterführen,
        // nicht als „verbunden" mitschleppen.
        MutableStateFlow(
            (
                runCatching {
                    // A missing or unreadable file yields an empty log rather than an error.
                    file(serverId).takeIf { Files.isRegularFile(it) }
                        ?.let { launcherJson.decodeFromString(ListSerializer(ConnectionEvent.serializer()), Files.readString(it)) }
                }.onFailure { log.warn("Unreadable connection log of {}: {}", serverId, it.toString()) }
                    .getOrNull() ?: emptyList()
                ).map { if (it.open) it.copy(open = false) else it },
        )
    }

    /** Reaktive Sicht für die UI. */
    fun events(serverId: String): StateFlow<List<ConnectionEvent>> = flow(serverId).asStateFlow()

    /** Verlauf leeren. */
    fun clear(serverId: String) {
        flow(serverId).value = emptyList()
        runCatching { Files.deleteIfExists(file(serverId)) }
    }

    /** Server entfernt → sein Log mit ihm. */
    fun forget(serverId: String) {
        clear(serverId)
        // Dropped after clearing, so the next access loads from the deleted file and starts empty.
        logs.remove(serverId)
    }

    /**
     * Ist die Verbindung gesperrt? [country] wird mitgereicht, wenn der Aufrufer
     * es schon kennt; ohne schlägt er selbst nach.
     */
    fun isBlocked(rules: RelayRules, ip: String?, country: String? = geo?.current?.lookup(ip)): Boolean {
        if (rules.isEmpty || ip == null) return false
        // Malformed IP rules are skipped, not treated as matches.
        if (IpRanges.matches(rules.blockedIps.mapNotNull(IpRange::parse), ip)) return true
        // Country rules match case-insensitively. Without a known country, only the IP rules
        // apply.
        return country != null && rules.blockedCountries.any { it.equals(country, ignoreCase = true) }
    }

    /**
     * Beobachter für den Tunnel eines Servers. Die Sperrlisten werden live geholt —
     * Änderungen aus den Settings wirken beim nächsten Verbindungsaufbau.
     */
    fun observer(serverId: String, rules: () -> RelayRules): ConnectionObserver = RelayObserver(rules, this, serverId)

    internal fun record(serverId: String, event: ConnectionEvent) {
        // The newest entry comes first. With 500 entries, adding one drops the oldest.
        flow(serverId).update { (listOf(event) + it).take(MAX_EVENTS) }
        scheduleSave(serverId)
    }

    /** Entprellte Sicherung: Stats-Updates kommen schub-weise, die Platte bleibt ruhig. */
    internal fun scheduleSave(serverId: String) {
        val flag = dirty.getOrPut(serverId) { AtomicBoolean() }
        // Only the first call in a window starts a write. Later calls return until the flag is
        // reset.
        if (!flag.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            delay(SAVE_DELAY_MS)
            // The flag is reset before the snapshot is taken, so changes made after this point
            // schedule another write.
            flag.set(false)
            val snapshot = flow(serverId).value
            runCatching {
                // root may not exist yet.
                Files.createDirectories(root)
                Files.writeString(
                    file(serverId),
                    launcherJson.encodeToString(ListSerializer(ConnectionEvent.serializer()), snapshot),
                )
            }.onFailure { log.warn("Connection log of {} could not be saved: {}", serverId, it.toString()) }
        }
    }

    internal val log = LoggerFactory.getLogger(ConnectionInsights::class.java)

    companion object {
        const val MAX_EVENTS = 500

        // Stats arriving every second cause at most one write per 10 seconds per server.
        private const val SAVE_DELAY_MS = 10_000L

        /** Kennzahlen über ein Verbindungslog. */
        fun summarize(events: List<ConnectionEvent>): InsightsSummary {
            val sessions = events.filter { !it.isPing }
            // Pings are excluded from joins and unique IPs but still count toward blocked,
            // transfer and countries. Countries are sorted by count descending, with ties in
            // alphabetical order.
            return InsightsSummary(
                connections = sessions.count { !it.blocked },
                players = sessions.filter { !it.blocked }.map { it.ip }.distinct().size,
                blocked = events.count { it.blocked },
                bytes = events.sumOf { it.bytesIn + it.bytesOut },
                countries = events
                    .filter { !it.blocked && it.country != null }
                    .groupingBy { it.country!! }
                    .eachCount()
                    .entries
                    .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                    .map { it.key to it.value },
            )
        }
    }
}
