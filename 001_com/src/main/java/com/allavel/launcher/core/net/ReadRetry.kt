package com.allavel.launcher.core.net

import io.ktor.client.statement.HttpResponse
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

/**
 * Bounded retry policy for HTTP reads.
 *
 * Timeouts/resets, 429 and 5xx get a couple of attempts; client errors (4xx other than 429)
 * fail immediately.
 */
object ReadRetry {

    /** Total send attempts (the first try plus one retry). */
    const val MAX_ATTEMPTS = 2

    /** Retry-After is honoured up to this; a longer (or absurd) value fails fast instead. */
    const val MAX_RETRY_AFTER_SECONDS = 5L

    /**
     * The millis to wait before `attempt + 1`, or null to give up/not retry.
     *
     * [retryAfter] is the raw `Retry-After` header in seconds; it is parsed and handed to
     * [retryDelay]. 429 honours it up to [maxRetryAfterMillis]; anything longer fails fast.
     *
     * 5xx is retried only when the request is [idempotent].
     */
    fun retryDelayMillis(
        status: Int,
        retryAfter: String?,
        attempt: Int,
        idempotent: Boolean = true,
        maxRetryAfterMillis: Long = MAX_RETRY_AFTER_SECONDS * 1000,
    ): Long? {
        // Only the delta-seconds form parses. An HTTP-date or a malformed value gives null, so a
        // 429 falls back to backoff.
        val serverSeconds = retryAfter?.trim()?.toLongOrNull()
        return retryDelay(status, serverSeconds?.times(1000), attempt, idempotent, maxRetryAfterMillis)
    }

    /**
     * The policy core over a pre-converted [retryAfterMillis] (null when the server gave no usable
     * `Retry-After`). [status] is the HTTP status; [retryAfterMillis] the `Retry-After` converted to
     * milliseconds; [attempt] the 1-based attempt that just failed. Returns the millis to wait
     * before `attempt + 1`, or null for no retry.
     */
    fun retryDelay(
        status: Int,
        retryAfterMillis: Long?,
        attempt: Int,
        idempotent: Boolean,
        maxRetryAfterMillis: Long,
    ): Long? = when {
        status == 429 -> {
            val millis = retryAfterMillis ?: backoffMillis(attempt)
            // A negative delay or one above the cap gives null, so the 429 is returned at once.
            // For example, Retry-After: 10 is 10000ms, which exceeds 5000ms.
            millis.takeIf { it in 0..maxRetryAfterMillis }
        }
        // This check comes after 429, so a 429 is retried even for non-idempotent requests, but a
        // 5xx is not.
        !idempotent -> null // never replay an ambiguous-outcome write
        status >= 500 -> backoffMillis(attempt)
        else -> null // other 4xx are deterministic — fail fast
    }

    /** The millis to wait before `attempt + 1` after a transport [IOException], or null to give up. */
    fun ioRetryDelayMillis(attempt: Int, idempotent: Boolean = true): Long? =
        if (idempotent) backoffMillis(attempt) else null

    /** Short exponential backoff: `attempt` 1 → 500ms, 2 → 1000ms, … (capped). */
    fun backoffMillis(attempt: Int): Long =
        500L shl (attempt - 1).coerceIn(0, 5)

    /**
     * Sends the request [request] produces (re-built each attempt), retrying a transport IOException
     * or a retryable status up to [MAX_ATTEMPTS] attempts. Returns the last response or rethrows the
     * last IOException.
     *
     * [sleep] performs the wait between attempts; it defaults to `delay`.
     */
    suspend fun send(
        sleep: suspend (Long) -> Unit = { delay(it) },
        request: suspend () -> HttpResponse,
    ): HttpResponse {
        var attempt = 1
        while (true) {
            val response = try {
                request()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it never counts as a retryable failure.
                throw e
            } catch (e: IOException) {
                if (attempt >= MAX_ATTEMPTS) throw e
                // The backoff uses the attempt that just failed, so failure 1 waits 500ms, then
                // the count advances.
                sleep(backoffMillis(attempt++))
                continue
            }
            val delayMillis = retryDelayMillis(response.status.value, response.headers["Retry-After"], attempt)
            // When the last attempt is still retryable, its response is returned rather than
            // thrown. With MAX_ATTEMPTS = 2, there is at most one wait.
            if (delayMillis == null || attempt >= MAX_ATTEMPTS) return response
            sleep(delayMillis)
            attempt++
        }
    }
}
