package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.features.hosting.relay.RelayRules
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.Path
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

class LocalServerManager(
    private val scope: CoroutineScope,
    private val secrets: SecretStore,
    private val betaEnabled: (BetaFeature) -> Boolean,
    /** Liefert zu einem Spielernamen (Name, UUID) des Online-Profils oder null, wenn es ihn nicht gibt. */
    private val profileLookup: suspend (String) -> Pair<String, String>?,
    private val webhook: DiscordWebhook?,
) {
    private val log = LoggerFactory.getLogger(LocalServerManager::class.java)
    /**
     * Runtimes are keyed by server id and may be accessed concurrently.
     */
    private val runtimes = ConcurrentHashMap<String, LocalServerRuntime>()

    /**
     * Speichert die Sleep-nach-Leerlauf-Minuten. Sleep einschalten (> 0) braucht das Beta-Feature
     * SERVER_SLEEP, 0 geht immer.
     */
    fun setSleepAfter(
        id: String,
        minutes: Int,
    ) {
        if (minutes > 0 && !betaEnabled(BetaFeature.SERVER_SLEEP)) {
            throw UserFacingException(UiText.of(LocalServerStrings.betaOff))
        }
        update(id) { it.copy(sleepAfterMinutes = minutes) }
    }

    fun setRelayRules(
        id: String,
        rules: RelayRules,
    ): LocalServer = update(id) { it.copy(relayRules = rules) }

    /**
     * Baut den Tunnel eines laufenden Servers frisch auf. Ohne Runtime, Server oder Tunnel ist das ein No-op.
     */
    fun restartTunnel(id: String) {
        val rt = runtimes[id] ?: return
        val server = get(id) ?: return
        // Only a running tunnel is restarted. The old one is stopped before the new one starts.
        if (rt.tunnelJob == null) return
        stopTunnel(rt)
        startTunnel(server, rt)
    }

    private fun webhookKey(id: String) = "hosting.webhook.$id"

    /** Liegt fuer den Server eine Webhook-URL im Vault - ohne den Klartext herauszugeben. */
    fun hasWebhook(id: String): Boolean = secrets.get(webhookKey(id)) != null

    /** Speichert die Webhook-URL im Vault oder loescht sie, wenn sie leer ist. */
    fun setWebhookUrl(
        id: String,
        url: String?,
    ) {
        // Null, empty and whitespace-only input all delete the stored URL.
        val clean = url?.trim().orEmpty()
        if (clean.isEmpty()) {
            secrets.delete(webhookKey(id)); return
        }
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
        val url = secrets.get(webhookKey(id)) ?: return false
        val server = get(id) ?: return false
        val hook = webhook ?: return false
        // The server name is escaped so it cannot break the bold markup.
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
        val hook = webhook ?: return
        if (!event(server.webhookEvents)) return
        val url =
            runCatching { secrets.get(webhookKey(server.id)) }
                .onFailure { log.warn("Webhook URL of {} unreadable: {}", server.id, it.toString()) }
                .getOrNull() ?: return
        // This is fire-and-forget on the IO dispatcher. The send result is ignored and notify
        // returns before delivery.
        scope.launch(Dispatchers.IO) { hook.send(url, text) }
    }

    fun propertiesFile(id: String): Path = serverDir(id).resolve("server.properties")

    fun readProperties(id: String): PropertiesDocument = PropertiesDocument.read(propertiesFile(id))

    fun readPropertiesText(id: String): String =
        propertiesFile(id).let {
            // ISO-8859-1 maps every byte to one char, so reading never fails on encoding. A
            // missing file yields "".
            if (Files.exists(it)) String(Files.readAllBytes(it), Charsets.ISO_8859_1) else ""
        }

    fun saveProperties(
        id: String,
        values: Map<String, String>,
    ) {
        val doc = readProperties(id)
        // The new values are merged into the existing document, so keys not in the map are kept.
        doc.setAll(values)
        doc.save(propertiesFile(id))
        syncRecordFromProperties(id, doc)
    }

    /** Speichert den Rohtext; ein gesetzter server-port muss zwischen 1024 und 65535 liegen. */
    fun savePropertiesText(
        id: String,
        text: String,
    ) {
        val doc = PropertiesDocument.parse(text)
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
        // The record's port changes only when server-port parses as an integer. Otherwise the
        // stored port is kept.
        update(id) { s -> s.copy(port = doc.get("server-port")?.trim()?.toIntOrNull() ?: s.port) }
    }

    fun setIcon(
        id: String,
        image: Path,
    ) {
        try {
            ServerIcon.install(serverDir(id), image)
        } catch (e: IllegalArgumentException) {
            // The icon error is turned into a user message. A null message becomes "".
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
        if (if (kind.byIp) !PlayerLists.isValidIp(clean) else !PlayerLists.isValidName(clean)) {
            throw UserFacingException(UiText.of(LocalServerStrings.badPlayer, clean))
        }
        val rt = runtime(id)
        // While the server is active, the change goes through the console and the file is not
        // written here.
        if (rt.state.value.isActive()) {
            sendCommand(id, PlayerLists.command(kind, true, clean, reason))
            return
        }
        val server = get(id) ?: throw NoSuchElementException("Server $id")
        val entry =
            if (kind.byIp) {
                PlayerLists.newEntry(kind, null, null, clean, reason)
            } else {
                // Only an explicit "false" (case-insensitive) counts as offline. A missing key or
                // any other value means online mode, so the name must resolve to an online
                // profile.
                val online = readProperties(id).get("online-mode")?.trim()?.equals("false", ignoreCase = true) != true
                val (name, uuid) =
                    if (online) {
                        profileLookup(clean)
                            ?: throw UserFacingException(UiText.of(LocalServerStrings.unknownPlayer, clean))
                    } else {
                        clean to PlayerLists.offlineUuid(clean).toString()
                    }
                PlayerLists.newEntry(kind, name, uuid, reason = reason)
            }
        // The file write runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            PlayerLists.add(serverDir(server.id), kind, entry)
        }
    }

    companion object
}
