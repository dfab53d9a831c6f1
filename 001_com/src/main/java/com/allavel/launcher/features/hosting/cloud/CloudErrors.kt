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
 * Keeps the provider's exact failures from reaching the player.
 */
object CloudErrors {

    private val log = LoggerFactory.getLogger(CloudErrors::class.java)

    /**
     * Words that identify a provider or gateway outage rather than the caller's
     * own mistake. Checked against both the code and the message.
     */
    private val OUTAGE_WORDS = listOf(
        "quota",
        "restricted",
        "maintenance",
        "exceed_egress",
        "spend cap",
        "temporarily unavailable",
    )

    /**
     * Codes that carry no meaning of their own: a three-digit status, optionally prefixed
     * with `E_` or `http_`, and `E_INTERNAL`.
     */
    private val GENERIC_CODE = Regex("""^((E_|http_)?\d{3}|E_INTERNAL)$""", RegexOption.IGNORE_CASE)

    fun isOutage(status: Int?, code: String?, message: String?): Boolean {
        // Any 5xx status is an outage, whatever the code or message says.
        if (status != null && status >= 500) return true

        /* The code decides on its own only when it names an outage; a missing or generic
         * code defers to the message instead. */
        if (code != null && code.mentionsOutage()) return true
        // E_503, http_429 and E_INTERNAL count as generic, so a message such as "quota exceeded"
        // can still mark them as an outage.
        val identifiesNothing = code.isNullOrBlank() || GENERIC_CODE.matches(code)
        if (identifiesNothing && message.orEmpty().mentionsOutage()) return true
        return false
    }

    /** Whether the text names one of the outage words, with underscores read as spaces. */
    private fun String.mentionsOutage(): Boolean {
        // Both sides read underscores as spaces, so the code EXCEED_EGRESS and the text "exceed
        // egress" both match.
        val text = replace('_', ' ')
        return OUTAGE_WORDS.any { text.contains(it.replace('_', ' '), ignoreCase = true) }
    }

    /**
     * Whether [e] or one of its first causes failed because the provider could not be
     * reached at all.
     */
    fun isNetworkFailure(e: Throwable): Boolean {
        var cause: Throwable? = e
        var depth = 0
        // Walks at most six throwables, e and five causes, which also ends a cause chain that
        // loops back on itself.
        while (cause != null && depth++ < 6) {
            if (cause is ConnectException ||
                cause is UnknownHostException ||
                cause is SocketTimeoutException ||
                cause is NoRouteToHostException ||
                cause is HttpRequestTimeoutException ||
                cause is SSLException
            ) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * Returns an unavailable state for provider trouble, or the original error unchanged.
     */
    fun map(e: Throwable): Throwable {
        // An already-mapped error is returned as is, so mapping it twice neither wraps it again
        // nor logs it twice.
        val unavailable = when (e) {
            is CloudUnavailableException -> return e

            is AllavelApiException ->
                e.takeIf { isOutage(it.status, it.code, it.detail) }
                    ?.let { CloudUnavailableException(it.status, it.code, it.detail, it) }

            /* Only a server error or outage wording in the message counts; any other status
             * keeps its original error. */
            is ResponseException -> {
                val status = e.response.status.value
                // No code is passed, so below 500 only the message wording can mark an outage.
                if (!isOutage(status, null, e.message)) null
                else CloudUnavailableException(status, "http_$status", e.message.orEmpty(), e)
            }

            is HttpStatusException ->
                CloudClient.errorOf(e.status, e.body)
                    .takeIf { isOutage(e.status, it.code, it.serverMessage) }
                    ?.let { CloudUnavailableException(e.status, "http_${e.status}", it.serverMessage, e) }

            else ->
                if (isNetworkFailure(e)) CloudUnavailableException(null, "network", e.toString(), e) else
                if (e is IOException && isOutage(null, null, e.message))
                    // No response exists here, so the status and code stay null.
                    CloudUnavailableException(null, null, e.message.orEmpty(), e)
                else null
        } ?: return e

        // Only unavailable results are logged, and only after credentials are redacted from the
        // report.
        log.warn("Allavel Cloud unavailable: {}", SessionIdRedactor.redactCredentials(unavailable.report))
        return unavailable
    }

    /**
     * Bounded retry delay for transient failures: 0 before the first attempt, then
     * 2, 4, 8, 16, and 30 seconds from then on.
     */
    fun backoffSeconds(attempt: Int): Int =
        if (attempt <= 0) 0 else minOf(30, 1 shl attempt)
}
