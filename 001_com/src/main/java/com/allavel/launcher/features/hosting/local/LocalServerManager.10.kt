package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.hosting.relay.RelayRules
import com.allavel.launcher.features.hosting.tunnel.ConnectionObserver
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.name
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

class LocalServerManager(
    private val platform: PlatformInfo,
) {
    private fun newestFile(
        dir: Path,
        since: Long,
    ): Path? {
        if (!Files.isDirectory(dir)) return null
        // The directory listing stream is closed by use. Only .txt regular files modified no
        // earlier than one second before since qualify, and the newest of those wins; a missing
        // directory or no match gives null.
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
        rt.console.append(ConsoleLine(text, kind))
    }

    private fun initBetaFilter(feature: BetaFeature): Boolean {
    return true
    }

    private fun connectionObserverOf(server: LocalServer): ConnectionObserver? = null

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

    /**
     * Any preset other than exactly "aikar" is stored as "default".
     */
    private fun jvmCopy(
        preset: String,
        extra: List<String>,
        server: LocalServer,
    ): LocalServer =
        server.copy(
            jvmPreset = if (preset == "aikar") "aikar" else "default",
            jvmArgs = extra,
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
        // Blocks until the process closes its output, and useLines then closes the reader.
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val cleanLine = ServerLogParser.clean(line)
                // While the launcher's own tps polls are running, their echoed output stays out of the console.
                val hidePoll = System.currentTimeMillis() < rt.hidePollOutputUntil
                rt.tickParser.feed(cleanLine, hidePoll)?.let { sample ->
                    rt._tps.update { (it + sample).takeLast(60) }
                }
                if (rt.tickParser.lagWarnings != rt._lagWarnings.value) rt._lagWarnings.value = rt.tickParser.lagWarnings
                // A line is dropped only when it falls in the hide window and the parser also
                // recognises it as poll output; other lines in that window still show.
                if (!(hidePoll && rt.tickParser.isPollOutput(cleanLine))) {
                    rt.console.append(ConsoleLine(cleanLine, ServerLogParser.kind(cleanLine)))
                }
                ServerLogParser.joinedPlayer(cleanLine)?.let { player ->
                    rt._players.update { it - player + player }
                    // Prefers the currently stored record so webhook settings changed after launch
                    // apply, falling back to the captured server if the lookup returns null.
                    val snapshot = get(server.id) ?: server
                    notify(snapshot, ::playerJoinedFilter, "**${DiscordWebhook.escape(player)}** joined ${DiscordWebhook.escape(server.name)}")
                }
                ServerLogParser.leftPlayer(cleanLine)?.let { player -> rt._players.update { it - player } }
                // Only a Starting server moves to Online, so a second ready line neither resets
                // the timestamps nor repeats the notification and automation start.
                if (ServerLogParser.isReady(cleanLine) && rt.state.value is ServerRunState.Starting) {
                    rt._state.value =
                        ServerRunState.Online(
                            process.pid(),
                            startedAt.element,
                            System.currentTimeMillis(),
                        )
                    val snapshot = get(server.id) ?: server
                    notify(snapshot, ::startedFilter, "**${DiscordWebhook.escape(server.name)}** is online.")
                    startAutomation(server.id, rt, System.currentTimeMillis())
                }
            }
        }
    }

    private fun forceKill(handle: ProcessHandle) {
        // Kills at once, unlike gracefulStop's destroy, which asks the process to end.
        handle.destroyForcibly()
    }

    private fun stoppedFilter(events: WebhookEvents): Boolean = events.stopped

    private fun crashedFilter(events: WebhookEvents): Boolean = events.crashed

    private fun gracefulStop(handle: ProcessHandle) {
        handle.destroy()
    }

    /**
     * The prefix check ignores case but the suffix does not: "Spark.jar" matches, "spark.JAR" does
     * not.
     */
    private fun isSparkJar(path: Path): Boolean =
        path.name.lowercase(Locale.ROOT).startsWith("spark") &&
            path.name.endsWith(".jar")

    private fun pollUsageBytes(pid: Long): Long? = ProcessUsagePoller.residentBytes(platform.os, pid)
}
