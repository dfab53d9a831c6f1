/*
 * Collects anonymous crash fingerprints in a JSON file store and sends them to the telemetry
 * endpoint. start stores the consent check, registers a fatal-error listener that feeds record,
 * and schedules one delayed upload. record and the upload both check consent at the time they run.
 * upload posts a snapshot of the pending list and then removes only the entries that were sent,
 * and preview renders that same body without sending it.
 */
package com.allavel.launcher.features.safety

import com.allavel.launcher.FatalErrors
import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.storage.JsonFileStore
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Anonymous crash reporter. Off unless the user consents; no identifier is attached.
 */
class CrashReports(
    private val file: Path,
    private val http: HttpClient,
    private val apiBase: String,
) {
    private val log = LoggerFactory.getLogger(CrashReports::class.java)
    val store: JsonFileStore<CrashFile> = JsonFileStore(
        file = file,
        serializer = CrashFile.serializer(),
        json = launcherJson,
        default = { CrashFile() },
    )

    /**
     * Volatile because start replaces this check while the error listener and the IO coroutine
     * read it; until start runs, it returns false, so record drops everything.
     */
    @Volatile
    private var consented: () -> Boolean = { false }

    fun start(scope: CoroutineScope, consented: () -> Boolean) {
        this.consented = consented
        // runCatching stops a failure while recording from escaping the fatal-error listener.
        FatalErrors.setListener { kind, error -> runCatching { record(kind, error) } }
        // Upload pending reports once, shortly after start-up.
        scope.launch(Dispatchers.IO) {
            delay(UPLOAD_DELAY_MS)
            // Consent is checked again after the delay, so withdrawing it before then stops the
            // upload.
            if (consented() && store.value.pending.isNotEmpty()) {
                runCatching { upload() }
                    .onFailure { log.debug("Crash report upload failed: {}", it.toString()) }
            }
        }
    }

    /** Capture a crash's fingerprint if (and only if) the user has consented. */
    fun record(kind: String, error: Throwable) {
        if (!consented()) return
        val crash = CrashFingerprint.of(kind, error)
        store.update { it.copy(pending = CrashFingerprint.add(it.pending, crash)) }
    }

    /** The exact anonymous body that would be sent. */
    fun preview(): String = prettyJson.encodeToString(CrashUpload.serializer(), body(store.value.pending))

    /**
     * Drops all pending reports but keeps the last upload time.
     */
    fun clear(): CrashFile = store.update { CrashFile(lastUpload = it.lastUpload) }

    /** Sends all pending reports, then drops the sent ones from the store. */
    suspend fun upload() {
        // A snapshot, so reports recorded while the request is in flight are not counted as sent.
        val pending = store.value.pending
        if (pending.isEmpty()) return
        val response = http.post("$apiBase/v1/telemetry/crashes") {
            contentType(ContentType.Application.Json)
            setBody(launcherJson.encodeToString(CrashUpload.serializer(), body(pending)))
        }
        AllavelHttp.ok(response)
        // Runs only if AllavelHttp.ok returns normally. Example: the snapshot holds A and B, and C
        // is recorded during the post; afterwards pending is [C].
        store.update { crash ->
            crash.copy(
                pending = crash.pending.filterNot { p -> pending.any { it.fingerprint == p.fingerprint } },
                lastUpload = System.currentTimeMillis(),
            )
        }
        log.info("Sent {} anonymous crash reports", pending.size)
    }

    private fun body(pending: List<PendingCrash>): CrashUpload =
        CrashUpload(
            appVersion = AppInfo.version.takeIf { Regex("^[0-9A-Za-z.+-]{1,32}\$").matches(it) } ?: "0.0.0-dev",
            os = SafetyServices.platformName(Platform.current.os),
            javaMajor = Runtime.version().feature().takeIf { it in 8..99 },
            reports = pending,
        )

    private companion object {
        const val UPLOAD_DELAY_MS = 60_000L
    }
}
