package com.allavel.launcher.features.cloud.api

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.ReadRetry
import com.allavel.launcher.core.net.copyBounded
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.hosting.cloud.CloudErrors
import com.allavel.launcher.game.launch.SessionIdRedactor
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.slf4j.LoggerFactory

/** The HTTP seam for the Cloud API: path-typed URLs, bearer auth with one
 * token refresh on 401, uniform error parsing, a shared rate-limit hold
 * and a bounded retry policy.
 *
 * Every response feeds X-RateLimit-Remaining/Reset into [holdUntil], and
 * every request waits for that shared hold before sending. */
class CloudClient(
    private val http: HttpClient,
    private val tokens: CloudTokens,
    /** The API origin; request paths are appended to it. */
    val baseUrl: String,
    /** Replaceable sleep and clock. */
    private val sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    data class Call(
        val method: HttpMethod,
        val path: ApiPath,
        val query: List<Pair<String, String>> = emptyList(),
        val json: JsonElement? = null,
        /** Streamed as the raw request body. */
        val file: Path? = null,
        /** Sent as a plain-text request body. */
        val text: String? = null,
        val auth: Boolean = true,
        val idempotent: Boolean = method == HttpMethod.Get || method == HttpMethod.Head,
        val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        /** Cap on the response body. */
        val maxBody: Int = DEFAULT_MAX_BODY,
        val accept: String = "application/json",
    ) {
        // Calls compare by identity.
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    data class Answer(val status: Int, val body: String, val contentType: String?)

    // Trailing slashes on baseUrl are dropped, and keys and values are percent-encoded, so a value
    // "a&b" is sent as "a%26b".
    fun url(path: ApiPath, query: List<Pair<String, String>> = emptyList()): String =
        baseUrl.trimEnd('/') + path.encoded + (
            if (query.isEmpty()) "" else "?" + query.joinToString("&") { (k, v) ->
                k.encodeURLParameter() + "=" + v.encodeURLParameter()
            }
        )

    suspend fun call(call: Call): Answer = mapped {
        send(call) { response ->
            Answer(response.status.value, response.readBounded(call.maxBody), response.headers[HttpHeaders.ContentType])
        }
    }

    /** The parsed response body; a blank body counts as an empty object. */
    suspend fun json(call: Call): JsonElement {
        val body = call(call).body
        // An empty success body, such as a 204, gives {} instead of a parse error.
        if (body.isBlank()) return JsonObject(emptyMap())
        return try {
            launcherJson.parseToJsonElement(body)
        } catch (e: Throwable) {
            // The status is 200 because the request itself succeeded; only parsing the body
            // failed.
            throw CloudApiException(200, "E_BAD_JSON", "The Cloud API sent an answer the launcher could not read.")
        }
    }

    suspend fun obj(call: Call): JsonObject = json(call).asObject(call.path.encoded)

    suspend fun get(path: ApiPath, query: List<Pair<String, String>> = emptyList(), auth: Boolean = true, retry: Boolean = true): JsonObject =
        obj(Call(HttpMethod.Get, path, query, auth = auth, idempotent = retry))

    suspend fun post(
        path: ApiPath,
        body: JsonElement? = null,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        auth: Boolean = true,
        retry: Boolean = false,
    ): JsonObject = obj(Call(HttpMethod.Post, path, json = body, auth = auth, idempotent = retry, timeoutMs = timeoutMs))

    /** The `message` field of a POST answer. */
    suspend fun postMessage(path: ApiPath, body: JsonElement? = null, timeoutMs: Long = DEFAULT_TIMEOUT_MS): String? =
        post(path, body, timeoutMs).string("message")

    suspend fun send(method: HttpMethod, path: ApiPath, body: JsonElement? = null, query: List<Pair<String, String>> = emptyList(), timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
        call(Call(method, path, query, body, timeoutMs = timeoutMs))
    }

    /** Streams the response body into [out] under a byte budget. */
    suspend fun download(call: Call, out: OutputStream, maxBytes: Long, onProgress: (Long, Long?) -> Unit = { _, _ -> }): Long =
        mapped { send(call) { it.pump(out, maxBytes, onProgress) } }

    /** Streams an external URL into [out] under the same byte budget. */
    suspend fun downloadExternal(url: String, out: OutputStream, maxBytes: Long, onProgress: (Long, Long?) -> Unit = { _, _ -> }): Long = mapped {
        // External downloads skip auth, the rate-limit hold and retries; only the failure mapping
        // is shared.
        http.prepareGet(url).execute { response ->
            if (!response.status.isSuccess()) {
                throw errorOf(response.status.value, response.readBounded(ERROR_BODY_MAX))
            }
            response.pump(out, maxBytes, onProgress)
        }
    }

    /** Maps every failure through [CloudErrors]. A 429 is never treated
     * as an outage; it stays a rate-limit error. */
    private suspend fun <T> mapped(op: suspend () -> T): T = try {
        op()
    } catch (e: kotlinx.coroutines.CancellationException) {
        // This must stay ahead of the Throwable catch, or cancellation would be mapped into a
        // Cloud error.
        throw e
    } catch (e: CloudApiException) {
        // A 429 stays a CloudRateLimitedException even when CloudErrors would call its status an
        // outage.
        throw if (e.status != 429 && CloudErrors.isOutage(e.status, e.code, e.serverMessage)) {
            CloudErrors.map(AllavelApiException(e.status, e.code, e.serverMessage))
        } else {
            e
        }
    } catch (t: Throwable) {
        throw CloudErrors.map(t)
    }

    /** One request with the client-wide policy:
     * - waits for the shared rate-limit hold before each attempt.
     * - one token refresh and retry on 401.
     * - retryable failures are retried with the delay from [retryDelay],
     *   up to [MAX_ATTEMPTS] attempts. */
    private suspend fun <T> send(call: Call, read: suspend (HttpResponse) -> T): T {
        var attempt = 1
        var refreshed = false
        var forceRefresh = false
        while (true) {
            waitForRateLimit()
            // forceRefresh is cleared once the token is fetched, so only the request right after a
            // 401 forces a refresh.
            val token = if (call.auth) tokens.token(forceRefresh).also { forceRefresh = false } else null
            val outcome = try {
                val request = http.prepareRequest(url(call.path, call.query)) {
                    configure(call, token)
                }
                // Rate-limit headers are recorded before the status check, so error responses also
                // set the hold.
                request.execute { response ->
                    noteRateLimit(response)
                    if (response.status.isSuccess()) {
                        Result.success(read(response))
                    } else {
                        Result.failure(
                            errorOf(
                                response.status.value,
                                response.readBounded(ERROR_BODY_MAX),
                                response.headers["Retry-After"],
                            ),
                        )
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown before the IOException branch so it is never retried.
                throw e
            } catch (e: IOException) {
                Result.failure(e)
            }
            // Errors thrown inside read that are not IOExceptions pass straight out of send
            // without a retry.
            val failure = outcome.exceptionOrNull() ?: return outcome.getOrThrow()
            log.debug(
                "Cloud API {} {} failed (attempt {}): {}",
                call.method.value,
                call.path,
                attempt,
                (failure as? CloudApiException)?.let { "HTTP ${it.status} ${it.code}" } ?: failure.javaClass.simpleName,
            )
            // One token refresh per call.
            if (failure is CloudApiException && failure.status == 401 && call.auth && !refreshed) {
                refreshed = true
                forceRefresh = true
                continue
            }
            // A null delay means the failure is not retryable, for example a non-idempotent call,
            // so it is thrown at once.
            val retry = retryDelay(call, failure, attempt) ?: throw failure
            // With MAX_ATTEMPTS = 3, attempts 1 and 2 may sleep and retry, and a failure on
            // attempt 3 is thrown.
            val budgetLeft = attempt < MAX_ATTEMPTS
            if (!budgetLeft) throw failure
            sleep(retry)
            attempt++
        }
    }

    private fun HttpRequestBuilder.configure(call: Call, token: String?) {
        method = call.method
        if (token != null) bearerAuth(token)
        headers.append(HttpHeaders.Accept, call.accept)
        timeout {
            requestTimeoutMillis = call.timeoutMs
            socketTimeoutMillis = call.timeoutMs
        }
        when {
            // Only one body is sent: json wins over file, and file wins over text.
            call.json != null -> {
                contentType(ContentType.Application.Json)
                setBody(call.json.toString())
            }
            call.file != null -> setBody(FileContent(call.file))
            call.text != null -> {
                contentType(ContentType.Text.Plain)
                setBody(call.text)
            }
        }
    }

    internal fun retryDelay(call: Call, error: Throwable, attempt: Int): Long? = when (error) {
        is CloudApiException -> ReadRetry.retryDelay(error.status, (error as? CloudRateLimitedException)?.retryAfterMs, attempt, call.idempotent, MAX_RETRY_AFTER_MS)
        is IOException -> ReadRetry.ioRetryDelayMillis(attempt, call.idempotent)
        else -> null
    }

    /** Waits for this client's shared hold, at most [MAX_RETRY_AFTER_MS]. */
    private suspend fun waitForRateLimit() {
        // Only the read of holdUntil is under the lock. The sleep is outside it, so waiting
        // callers don't queue behind each other.
        val wait = gate.withLock { holdUntil - now() }
        if (wait <= 0) return
        sleep(wait.coerceAtMost(MAX_RETRY_AFTER_MS))
    }

    /** Records an exhausted X-RateLimit window so that the next request
     * waits for its reset. */
    private fun noteRateLimit(response: HttpResponse) {
        val remaining = response.headers["X-RateLimit-Remaining"]?.trim()?.toLongOrNull() ?: return
        val reset = response.headers["X-RateLimit-Reset"]?.trim()?.toLongOrNull() ?: return
        if (remaining <= 0) {
            // The reset header is treated as epoch seconds and capped at 30 s ahead. For example,
            // with now = 1_000_000 ms and reset = 2000, 2_000_000 is clamped to 1_030_000.
            val until = (reset * 1000).coerceAtMost(now() + MAX_RETRY_AFTER_MS)
            // maxOf keeps a later response with an earlier reset from shortening a hold that is
            // already set.
            holdUntil = maxOf(holdUntil, until)
        }
    }

    private val log = LoggerFactory.getLogger(CloudClient::class.java)

    /** The shared rate-limit hold (0 = not held). */
    @Volatile private var holdUntil = 0L
    private val gate = Mutex()

    private class FileContent(private val file: Path) : OutgoingContent.WriteChannelContent() {
        override val contentType = ContentType.Application.OctetStream
        // Files.size runs when the request is built, so a missing file fails before anything is
        // sent.
        override val contentLength: Long = Files.size(file)
        override suspend fun writeTo(channel: ByteWriteChannel) {
            Files.newInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    channel.writeFully(buffer, 0, n)
                }
            }
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 3
        const val DEFAULT_TIMEOUT_MS = 30_000L
        /** Timeout for file transfers. */
        const val TRANSFER_TIMEOUT_MS = 300_000L
        /** The default cap on response bodies. */
        const val DEFAULT_MAX_BODY = 4 * 1024 * 1024
        /** Error bodies are read for message extraction only. */
        const val ERROR_BODY_MAX = 64 * 1024
        /** The upper clamp for the rate-limit hold and retry delays. */
        const val MAX_RETRY_AFTER_MS = 30_000L

        /** The code that maps to [CloudHibernatedException]. */
        const val HIBERNATED_CODE = "E_HIBERNATED_FILE_LOCKED"

        /** Shape of a top-level `error` string that counts as a code. */
        private val SNAKE_CODE = Regex("^[a-z][a-z0-9_]{1,40}\$")

        /** Streams the body into [out] under [maxBytes]; a declared length
         * over the budget is refused before a byte is read. */
        private suspend fun HttpResponse.pump(out: OutputStream, maxBytes: Long, onProgress: (Long, Long?) -> Unit): Long {
            val declared = contentLength()
            // The declared length is checked first. copyBounded still enforces the budget when the
            // length is missing or wrong.
            if (declared != null && declared > maxBytes) throw CloudTooLargeException(maxBytes)
            return bodyAsChannel().copyBounded(out, maxBytes, { onProgress(it, declared) }) {
                CloudTooLargeException(maxBytes)
            }
        }

        /** Reads the body into memory under [max]; a declared length over
         * the limit is refused before a byte is read. */
        suspend fun HttpResponse.readBounded(max: Int): String {
            val declared = contentLength()
            if (declared != null && declared > max) throw CloudTooLargeException(max.toLong(), "The Cloud API answer is too large ($declared bytes)")
            val out = ByteArrayOutputStream()
            bodyAsChannel().copyBounded(
                out, max.toLong(),
                tooLarge = {
                    CloudTooLargeException(max.toLong(), "The Cloud API answer is larger than $max bytes")
                },
            )
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString(Charsets.UTF_8)
        }

        /** Parse a non-2xx body into the uniform error. A top-level `error`
         * string counts as a code only when snake-like; then the body's own
         * `message` or `detail` is preferred as the message. */
        fun errorOf(status: Int, body: String, retryAfter: String? = null): CloudApiException {
            // A body that is not JSON, or not a JSON object, leaves root null, so only the
            // raw-text fallbacks apply.
            val root = runCatching { launcherJson.parseToJsonElement(body) as? JsonObject }.getOrNull()
            val error = root?.get("error")
            val flat = root?.array("errors").objects().firstOrNull()
            // The slug must start with a lowercase letter and be 2–41 characters long. "not_found"
            // counts as a code; "Not found" falls through as the message.
            val apiSlug = (error as? JsonPrimitive)?.str()?.takeIf(SNAKE_CODE::matches)
            val message = when {
                apiSlug != null && root != null -> root.string("message")
                    ?: root.string("detail")
                else -> null
            } ?: when (error) {
                null -> null
                is JsonPrimitive -> error.str()
                is JsonObject -> error.string("message")
                else -> null
            } ?: root?.string("message")
                ?: flat?.string("detail")
                ?: body.take(300).takeIf { it.isNotBlank() && !it.trimStart().startsWith("<") }
                ?: "HTTP $status"
            // The first match wins: top-level code, then error.code, then errors[0].code, then the
            // slug, then E_<status>, such as E_503.
            val code = root?.string("code")
                ?: (error as? JsonObject)?.string("code")
                ?: flat?.string("code")
                ?: apiSlug
                ?: "E_$status"
            val suggestions = root?.array("suggestions")?.mapNotNull { it.str() }.orEmpty()
            // Credentials are redacted before the 500-character cut, so the cut cannot split a
            // credential and let part of it escape redaction.
            val message2 = SessionIdRedactor.redactCredentials(message).take(500)
            // Order matters: a 429 stays rate-limited even with the hibernation code, and a 413 is
            // checked after the hibernation code.
            return when {
                // Retry-After is read as whole seconds, so "5" becomes 5000 ms. A value that isn't
                // a number gives null.
                status == 429 -> CloudRateLimitedException(message2, retryAfter?.trim()?.toLongOrNull()?.times(1000))
                // exact-match the hibernation code.
                code == HIBERNATED_CODE -> CloudHibernatedException(message2)
                status == 413 -> CloudTooLargeException(null, message2)
                else -> CloudApiException(status, code, message2, suggestions)
            }
        }
    }
}
