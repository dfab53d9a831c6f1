package com.allavel.launcher.core.update

import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.net.requireSuccess
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Asks the backend whether a staged version may roll out
 * (`GET <url>?version=&baseline=`). The backend answers with a [RolloutHealth]
 * payload naming the version and whether its rollout is paused.
 *
 * Any failure (unreachable backend, non-2xx, bad payload) resolves to "not
 * healthy", so the launcher stays on the stable version. A cancellation of the
 * surrounding [healthy] call still propagates.
 */
class RolloutHealthClient(
    private val http: HttpClient,
    /** Absolute URL of the health endpoint. */
    private val url: String,
) {

    private val log: Logger = LoggerFactory.getLogger(RolloutHealthClient::class.java)

    /**
     * Returns true only for a payload naming this version that is not paused.
     */
    suspend fun healthy(version: String, baseline: String): Boolean = try {
        // Both values are encoded so a character such as "&" in a version becomes "%26" and cannot
        // split or add query parameters.
        val requestUrl = "$url?version=${version.encodeURLParameter()}&baseline=${baseline.encodeURLParameter()}"
        // A non-2xx status throws here, so it falls through to the catch below and resolves to
        // false rather than decoding an error body.
        val body = http.getWithRetry(requestUrl).requireSuccess().bodyAsText()
        val health = launcherJson.decodeFromString(RolloutHealth.serializer(), body)
        // The payload must name this exact version: an answer for a different
        // version must not clear a staged apply.
        (health.version == version && !health.paused).also { ok ->
            if (!ok) log.info("Staged rollout of {} is paused", version)
        }
    } catch (e: CancellationException) {
        throw e // our own scope being cancelled is not an availability signal
    } catch (e: Throwable) {
        // Any other failure is treated as the health check being unavailable.
        log.info("Rollout health of {} unavailable ({}); staying on the stable version", version, e.message ?: e::class.simpleName)
        false
    }
}
