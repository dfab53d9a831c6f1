package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.HttpStatusException
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.game.launch.SessionIdRedactor

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import org.slf4j.LoggerFactory

/**
 * Recognises the error shapes that mean the cloud service itself is not answering —
 * quota, spend cap, egress, outage, maintenance, a network failure or a plain 5xx — and turns each
 * into ONE typed [CloudUnavailableException] carrying the diagnostics already on the underlying error.
 */
object CloudErrors {

    /** HTTP 5xx is a server-side failure by definition. */
    fun isOutage(status: Int?, code: String?, message: String?): Boolean {
        // Any 5xx is an outage without looking at code or message; a 4xx is decided only by the
        // code or message.
        if (status != null && status >= 500) return true
        if (code != null && mentionsOutage(code)) return true
        // The message text is only consulted when the code is absent or generic.
        if (code.isNullOrBlank() || GENERIC_CODE.matches(code)) {
            // Only reached when the code is null, blank or generic. For example, "E_422" with the
            // message "quota exceeded" counts as an outage, but a specific code such as "bad_name"
            // with "maintenance" in its message does not.
            if (mentionsOutage(message.orEmpty())) return true
        }
        return false
    }

    /**
     * A transport-level failure, classified by its exception class within the first six links of
     * the cause chain. No message text is read.
     */
    fun isNetworkFailure(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.take(6).any {
            // A cause deeper than six links is never inspected.
            it is ConnectException || it is UnknownHostException || it is SocketTimeoutException ||
                it is NoRouteToHostException || it is HttpRequestTimeoutException || it is SSLException
        }

    /**
     * Returns the same error, or a [CloudUnavailableException] with its diagnostics. Each branch
     * reuses what its own source already classifies: the API error's code, the HTTP status, the
     * parsed server message or the network failure.
     */
    fun map(e: Throwable): Throwable {
        val unavailable: CloudUnavailableException? = when (e) {
            // Already mapped: pass it through untouched, without a second log line.
            is CloudUnavailableException -> return e
            is AllavelApiException -> when {
                isOutage(e.status, e.code, e.detail) ->
                    CloudUnavailableException(e.status, e.code, e.detail, e)
                else -> null
            }
            is ResponseException -> {
                val status = e.response.status.value
                when {
                    // No code is passed, so the message is always searched for outage words.
                    isOutage(status, null, e.message) ->
                        CloudUnavailableException(status, "http_$status", e.message.orEmpty(), e)
                    else -> null
                }
            }
            is HttpStatusException -> {
                // Parsing the body lets a missing or generic code fall back to the server's own
                // message.
                val err = CloudClient.errorOf(e.status, e.body)
                when {
                    isOutage(e.status, err.code, err.serverMessage) ->
                        CloudUnavailableException(e.status, "http_${e.status}", err.serverMessage, e)
                    else -> null
                }
            }
            is IOException -> when {
                // Transport failures are checked first and tagged "network"; the message test only
                // runs for other I/O errors.
                isNetworkFailure(e) -> CloudUnavailableException(null, "network", e.toString(), e)
                isOutage(null, null, e.message) -> CloudUnavailableException(null, null, e.message.orEmpty(), e)
                else -> null
            }
            else -> if (isNetworkFailure(e)) CloudUnavailableException(null, "network", e.toString(), e) else null
        }
        // Errors not recognised as outages come back unchanged and are not logged.
        if (unavailable == null) return e
        log.warn("Skyvale Cloud unavailable: {}", SessionIdRedactor.redactCredentials(unavailable.report))
        return unavailable
    }

    /** Seconds a manual retry should wait — exponential backoff, capped at 30. */
    fun backoffSeconds(attempt: Int): Int =
        if (attempt <= 0) 0 else minOf(30, 1 shl attempt)

    /** True when the (separator-insensitive) text carries an outage / retryable word. */
    private fun mentionsOutage(text: String): Boolean {
        // Both sides swap '_' for a space, so "Exceed egress" in the text matches "exceed_egress",
        // and "spend_cap" matches "spend cap".
        val normalised = text.replace('_', ' ')
        return OUTAGE_WORDS.any { normalised.contains(it.replace('_', ' '), ignoreCase = true) }
    }

    private val log = LoggerFactory.getLogger(CloudErrors::class.java)

    // Matched as case-insensitive substrings, so "quota" also matches its plurals.
    private val OUTAGE_WORDS = listOf("quota", "restricted", "maintenance", "exceed_egress", "spend cap", "temporarily unavailable")

    /** Catch-all shapes that identify nothing (“422”, “E_422”, “http_422”, “E_INTERNAL”). */
    private val GENERIC_CODE = Regex("^((E_|http_)?\\d{3}|E_INTERNAL)$", RegexOption.IGNORE_CASE)
}
