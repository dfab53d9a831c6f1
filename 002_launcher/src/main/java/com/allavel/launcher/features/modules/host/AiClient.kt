/*
 * Wraps an HTTP client to call a chat-completions service, a quota endpoint and arbitrary JSON
 * endpoints, each authorised with a bearer token from the supplied token function. Each public
 * call runs inside guarded, which turns timeouts and I/O failures into HostError. Non-2xx
 * responses are classified by errorFor. A 401 on the first attempt triggers exactly one forced
 * token refresh and retry. Streamed replies are parsed line by line from server-sent events into
 * the same AiCompletion shape that parseCompletion builds from a buffered reply.
 */
package com.allavel.launcher.features.modules.host

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedReader
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class AiClient(
    internal val http: HttpClient,
    val baseUrl: String,
    private val token: suspend (forceRefresh: Boolean) -> String,
) {
    /**
     * Turns any failure of the token function into a not_signed_in HostError, so callers see one
     * sign-in error whatever the provider threw. Only the generic branch appends the underlying
     * message.
     */
    internal suspend fun bearer(forceRefresh: Boolean): String = try {
        token(forceRefresh)
    } catch (e: UserFacingException) {
        throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw HostError(
            "not_signed_in",
            "Sign in to your Allavel account in the launcher to use Enzica. (${e.message})",
        )
    }

    /** `GET /v1/quota` — today's usage against the account's plan limit. */
    suspend fun quota(): AiQuota = guarded {
        val url = "$baseUrl/v1/quota"
        val raw = bearer(false)
        var response = http.prepareGet(url) { bearerAuth(raw) }.execute()
        // On a second 401 with the refreshed token, the request falls through to errorFor, which
        // maps 401 to not_signed_in.
        if (response.status.value == 401) {
            val fresh = bearer(true)
            response = http.prepareGet(url) { bearerAuth(fresh) }.execute()
        }
        if (!response.status.isSuccess()) throw response.errorFor()
        launcherJson.decodeFromString(AiQuota.serializer(), response.bodyAsText())
    }

    /**
     * Authenticated `[method] path` against Enzica with the same re-auth/retry
     * semantics as [chat]. [body], when set, is sent verbatim as the JSON
     * request body.
     */
    suspend fun json(method: HttpMethod, path: String, body: JsonObject? = null): JsonElement =
        guarded {
            // Attempt 0 uses the cached token and attempt 1 forces a refresh, so at most two
            // requests are sent.
            for (attempt in 0..1) {
                val raw = bearer(attempt == 1)
                val statement = http.prepareRequest {
                    url(baseUrl + path)
                    this.method = method
                    bearerAuth(raw)
                    if (body != null) {
                        contentType(ContentType.Application.Json)
                        setBody(body.toString())
                    }
                    timeout { requestTimeoutMillis = 20_000 }
                }
                var parsed: JsonElement? = null
                val done = statement.execute { response ->
                    if (response.status.value == 401 && attempt == 0) return@execute false
                    if (!response.status.isSuccess()) throw response.errorFor()
                    // The body is read inside the execute block because the response is released
                    // once the block returns.
                    parsed = launcherJson.parseToJsonElement(response.bodyAsText())
                    true
                }
                // done is true only after parsed was assigned, so the non-null assertion holds.
                if (done) return@guarded parsed!!
            }
            // The compiler needs a terminating statement here, because attempt 1 either returns or
            // throws inside the loop.
            throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
        }

    /**
     * Runs one buffered `/v1/chat/completions` round. One refresh-and-retry
     * on 401; everything else surfaces immediately as a [HostError] — there
     * is no infinite retry.
     */
    suspend fun chat(body: JsonObject): AiCompletion = guarded {
        for (attempt in 0..1) {
            val raw = bearer(attempt == 1)
            val response = http.prepareRequest {
                url("$baseUrl/v1/chat/completions")
                method = HttpMethod.Post
                bearerAuth(raw)
                contentType(ContentType.Application.Json)
                setBody(launcherJson.encodeToString(JsonObject.serializer(), body))
                timeout { requestTimeoutMillis = TIMEOUT_MS }
            }.execute { r ->
                if (r.status.value == 401 && attempt == 0) return@execute null
                if (!r.status.isSuccess()) throw r.errorFor()
                launcherJson.decodeFromString(JsonObject.serializer(), r.bodyAsText())
            }
            // Decoding happens inside the block, but mapping to AiCompletion happens after the
            // response is released.
            if (response != null) return@guarded parseCompletion(response)
        }
        throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
    }

    /**
     * Runs one streaming `/v1/chat/completions` round, reporting incremental
     * deltas through [onEvent] while accumulating the full result. Same
     * re-auth semantics as [chat]: one refresh-and-retry on a pre-stream 401;
     * everything else surfaces as a [HostError].
     */
    suspend fun stream(body: JsonObject, onEvent: (AiStreamEvent) -> Unit): AiCompletion = guarded {
        for (attempt in 0..1) {
            val raw = bearer(attempt == 1)
            val statement = http.prepareRequest {
                url("$baseUrl/v1/chat/completions")
                method = HttpMethod.Post
                bearerAuth(raw)
                contentType(ContentType.Application.Json)
                // Map addition replaces any stream key the caller set, so the request always asks
                // for a streamed reply.
                setBody(launcherJson.encodeToString(JsonObject.serializer(), JsonObject(body + ("stream" to JsonPrimitive(true)))))
                timeout { requestTimeoutMillis = TIMEOUT_MS }
            }
            val done = statement.execute { response ->
                if (response.status.value == 401 && attempt == 0) return@execute null
                if (!response.status.isSuccess()) throw response.errorFor()
                // The stream is consumed fully inside execute, and onEvent runs on this coroutine
                // as each line is read. The status is checked before reading, so only a 401 that
                // arrives before any data can trigger the retry.
                return@execute readSse(response.bodyAsChannel().toInputStream().bufferedReader(), onEvent)
            }
            if (done != null) return@guarded done
        }
        throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
    }

    /**
     * Parses an OpenAI-shaped SSE response body (`data: {json}` lines,
     * terminated by `data: [DONE]`) into the final completion, emitting
     * deltas as they arrive. Tool-call fragments are accumulated by index
     * and reassembled once the stream ends.
     */
    fun readSse(reader: BufferedReader, onEvent: (AiStreamEvent) -> Unit): AiCompletion {
        val content = StringBuilder()
        // Separates "no content" (null in the result) from empty text. Empty deltas are skipped,
        // so null means no non-empty content delta arrived.
        var sawContent = false
        // A sorted map keyed by index makes tool calls come out in index order, whatever order
        // their fragments arrive in.
        val calls = sortedMapOf<Int, CallBuilder>()
        var finishReason: String? = null
        var inputTokens = 0L
        var outputTokens = 0L
        // Reading stops at end of input or at the [DONE] marker; any lines after [DONE] are never
        // read.
        while (true) {
            val line = reader.readLine() ?: break
            if (!line.startsWith("data:")) continue // comments (":ping"), blank separators, `event:` lines
            // The trim removes the optional space after the colon, so both "data: {...}" and
            // "data:{...}" yield the JSON text.
            val data = line.removePrefix("data:").trim()
            if (data == "[DONE]") break
            if (data.isEmpty()) continue
            // Tolerate keep-alive or non-JSON chunks rather than failing the run.
            val chunk = runCatching {
                // Text that does not parse, or parses to something other than an object, is
                // skipped.
                launcherJson.parseToJsonElement(data).jsonObject
            }.getOrNull() ?: continue

            (chunk["error"] as? JsonObject)?.let { err ->
                throw HostError.network(
                    "Enzica stream failed: ${err["message"]?.jsonPrimitive?.contentOrNull ?: err}",
                    reason = "stream_error",
                )
            }
            (chunk["usage"] as? JsonObject)?.let { usage ->
                inputTokens = usage["prompt_tokens"]?.jsonPrimitive?.longOrNull ?: inputTokens
                // Usage is read before the choices check so usage-only chunks still count. A
                // missing field keeps the previous value, so the last reported number wins.
                outputTokens = usage["completion_tokens"]?.jsonPrimitive?.longOrNull ?: outputTokens
            }
            // Only the first choice of each chunk is used.
            val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: continue
            // A later non-null finish_reason overwrites an earlier one.
            choice["finish_reason"]?.jsonPrimitive?.contentOrNull?.let { finishReason = it }
            val delta = choice["delta"] as? JsonObject ?: continue
            delta["content"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let {
                sawContent = true
                content.append(it)
                onEvent(AiStreamEvent.Content(it))
            }
            delta["reasoning_content"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                ?.let { onEvent(AiStreamEvent.Reasoning(it)) }
            (delta["tool_calls"] as? JsonArray)?.forEach { el ->
                val tc = el as? JsonObject ?: return@forEach
                // Fragments without an index merge into the call at index 0.
                val idx = tc["index"]?.jsonPrimitive?.intOrNull ?: 0
                val b = calls.getOrPut(idx) { CallBuilder() }
                tc["id"]?.jsonPrimitive?.contentOrNull?.let { b.id = it }
                (tc["function"] as? JsonObject)?.let { fn ->
                    fn["name"]?.jsonPrimitive?.contentOrNull?.let { n ->
                        if (b.name.isEmpty()) { b.name = n; onEvent(AiStreamEvent.ToolCallStarted(idx, n)) }
                    }
                    // Argument fragments are concatenated in arrival order. For example, "{\"a\""
                    // followed by ":1}" yields "{\"a\":1}".
                    fn["arguments"]?.jsonPrimitive?.contentOrNull?.let { b.args.append(it) }
                }
            }
        }
        // Indices that never received a name are dropped. A missing id becomes call_<index>, so
        // index 2 gives "call_2", and blank arguments become "{}".
        val toolCalls = calls.entries
            .filter { it.value.name.isNotEmpty() }
            .map { (idx, b) ->
                AiToolCall(b.id.ifEmpty { "call_$idx" }, b.name, b.args.toString().ifBlank { "{}" })
            }
        return AiCompletion(
            if (sawContent) content.toString() else null,
            toolCalls,
            finishReason,
            inputTokens,
            outputTokens,
        )
    }

    /**
     * Mutable per-index accumulator, filled only by readSse.
     */
    private class CallBuilder(var id: String = "", var name: String = "", val args: StringBuilder = StringBuilder())

    fun parseCompletion(obj: JsonObject): AiCompletion {
        /**
         * Only the first choice is used. A missing or empty choices array is reported as
         * internal_error.
         */
        val choice = obj["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: throw HostError("internal_error", "Enzica returned no choices")
        /**
         * A missing message is treated as empty, which yields null content and no tool calls.
         */
        val message = choice["message"]?.jsonObject ?: JsonObject(emptyMap())
        val toolCalls = (message["tool_calls"] as? JsonArray)
            ?.mapIndexedNotNull { idx, el ->
                val tc = el as? JsonObject ?: return@mapIndexedNotNull null
                val fn = tc["function"] as? JsonObject ?: return@mapIndexedNotNull null
                // The fallback id uses the position in the array, counting entries that are later
                // dropped. So a valid call at position 2 gets "call_2" even if position 1 was
                // skipped.
                val id = tc["id"]?.jsonPrimitive?.contentOrNull ?: "call_$idx"
                val name = fn["name"]?.jsonPrimitive?.contentOrNull ?: return@mapIndexedNotNull null
                val arguments = fn["arguments"]?.jsonPrimitive?.contentOrNull ?: "{}"
                AiToolCall(id, name, arguments)
            } ?: emptyList()
        val usage = obj["usage"] as? JsonObject
        /**
         * Content is null when absent or JSON null. Token counts default to 0 when usage or either
         * field is missing.
         */
        return AiCompletion(
            message["content"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull,
            toolCalls,
            choice["finish_reason"]?.jsonPrimitive?.contentOrNull,
            usage?.get("prompt_tokens")?.jsonPrimitive?.longOrNull ?: 0L,
            usage?.get("completion_tokens")?.jsonPrimitive?.longOrNull ?: 0L,
        )
    }

    // ── Error classification ──────────────────────────────────────────────────

    /** Translates a non-2xx Enzica response into a [HostError]. */
    private suspend fun HttpResponse.errorFor(): HostError {
        val status = status.value
        val err = AllavelApiException.from(this)
        val code = err.code
        val detail = err.detail
        // Retry-After is read as whole seconds and converted to milliseconds, so "5" becomes 5000.
        // A missing or non-numeric value falls back to 60000.
        val retryAfterMs = headers["Retry-After"]?.toLongOrNull()?.let { it * 1000 } ?: 60_000L
        return when {
            status == 401 -> HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
            // A 429 splits on the error code: the daily quota gets its own code, and any other 429
            // becomes a rate-limit error with the retry delay.
            status == 429 && code == "quota_exceeded" ->
                HostError("quota_exceeded", "Today's Enzica quota is used up: $detail")
            status == 429 -> HostError.rateLimited(retryAfterMs)
            status == 413 -> HostError("too_large", "The AI request is too large: $detail")
            status == 400 -> HostError(
                "invalid_argument",
                "Enzica rejected the request: $detail",
                HostError.detailsOf("path" to "request"),
            )
            // Every status from 500 up is a network error that carries the status value.
            status >= 500 -> HostError.network("Enzica is unavailable ($code): $detail", status)
            else -> HostError("internal_error", "Enzica answered HTTP $status: $detail")
        }
    }

    /** Maps transport failures; rethrows cancellation. */
    private suspend fun <T> guarded(block: suspend () -> T): T = try {
        // Exceptions other than those listed below propagate unchanged, including decoding errors.
        block()
    } catch (e: HostError) {
        // Errors already classified by errorFor or bearer pass through untouched.
        throw e
    } catch (e: HttpRequestTimeoutException) {
        // Handled ahead of the I/O branch so that a timeout keeps its own timeout code.
        throw HostError("timeout", "Enzica did not answer within 120 seconds")
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        throw HostError.network("Could not reach Enzica: ${e.message ?: e.javaClass.simpleName}")
    }

    companion object {
        /**
         * Per-request timeout in milliseconds, applied by chat and stream.
         */
        const val TIMEOUT_MS = 120_000L
    }
}
