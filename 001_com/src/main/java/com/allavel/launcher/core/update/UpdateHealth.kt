package com.allavel.launcher.core.update

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.net.requireSuccess
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.storage.JsonFileStore
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.nio.file.Path
import java.util.concurrent.CancellationException
import org.slf4j.LoggerFactory

/**
 * Reports whether an applied update actually boots the app.
 *
 * Two outcomes, both sent as JSON POSTs to [url] while [enabled] returns true:
 *  - `started` — the launcher was started on [currentVersion].
 *  - `crashed` — a local session marker distinguishes "exited cleanly" from
 *    "died": [sessionEnded] marks the session clean, so a marker still saying
 *    "not clean" for the same version on the next start means the previous
 *    session did not end cleanly.
 *
 * Each outcome is reported at most once per version; sent reports are
 * remembered locally.
 */
class UpdateHealth(
    private val http: HttpClient,
    private val url: String,
    dir: Path,
    private val currentVersion: String,
    private val os: OsFamily,
    private val enabled: () -> Boolean,
) {
    private val log = LoggerFactory.getLogger(UpdateHealth::class.java)
    private val session = JsonFileStore(dir.resolve("session.json"), SessionMarker.serializer(), launcherJson) { SessionMarker() }
    private val sent = JsonFileStore(dir.resolve("health-reports.json"), SentHealthReports.serializer(), launcherJson) { SentHealthReports() }

    /** Records that a session on [currentVersion] started and reports it. */
    suspend fun sessionStarted() {
        // Did the previous session on this version run and never mark itself clean?
        val previousCrashed = runCatching {
            val marker = session.value
            // A marker left by a different version does not count as a crash of this one, and an
            // unreadable marker counts as no crash.
            !marker.clean && marker.version == currentVersion
        }.getOrDefault(false)
        // The marker is overwritten only after the previous one was read, and before any network
        // call, so a crash while reporting still shows up as "not clean" on the next start.
        runCatching { session.set(SessionMarker(currentVersion, clean = false)) }
            .onFailure { log.warn("Could not write the session marker", it) }
        if (previousCrashed) log.info("The previous session of {} did not end cleanly", currentVersion)
        if (!enabled()) return
        report("started")
        if (previousCrashed) report("crashed")
    }

    /** Marks this session as ended cleanly. */
    fun sessionEnded() {
        runCatching { session.set(SessionMarker(currentVersion, clean = true)) }
    }

    private suspend fun report(outcome: String) {
        val key = "$outcome:$currentVersion"
        // Each outcome is sent at most once per version.
        if (key in sent.value.sent) return
        val os = when (os) {
            OsFamily.WINDOWS -> "windows"
            OsFamily.MACOS -> "macos"
            OsFamily.LINUX -> "linux"
        }
        try {
            val response = http.post(url) {
                contentType(ContentType.Application.Json)
                setBody("""{"version":"$currentVersion","os":"$os","outcome":"$outcome"}""")
            }
            response.requireSuccess()
            // Keeps only the MAX_SENT greatest keys in string order, not the newest; for example
            // "crashed:v" sorts before "started:v", so it is dropped first.
            sent.update { it.copy(sent = (it.sent + key).toSortedSet().toList().takeLast(MAX_SENT).toSet()) }
            log.info("Update health report sent: {}", key)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            // No retry here: the report is not marked as sent, so a later start tries again.
            log.info("Update health report {} not sent ({})", key, error.message ?: error::class.simpleName)
        }
    }

    private companion object {
        const val MAX_SENT = 40
    }
}
