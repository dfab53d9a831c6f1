package com.allavel.launcher.features.modules.host

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.BufferedReader
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Cliente HTTP de Enzica, el backend IA de Allavel.
 *
 * Endpoints:
 * - POST `/v1/chat/completions` — formato OpenAI; en streaming llega como SSE
 *   con chunks `delta`.
 * - GET  `/v1/quota` — cuota de hoy.
 *
 * Auth: `Authorization: Bearer <token>`. Los errores HTTP se traducen a
 * [HostError] con mensaje visible al usuario (429/401/5xx…).
 *
 * El token llega como `suspend (forceRefresh) -> String` para no acoplar el
 * cliente a un autenticador concreto.
 */
class AiClient(
    private val http: HttpClient,
    val baseUrl: String,
    private val token: suspend (forceRefresh: Boolean) -> String,
) {

    /** GET /v1/quota (cuota de hoy; 401 ⇒ reintenta con token refrescado). */
    suspend fun quota(): AiQuota = guarded {
        var response = http.get("$baseUrl/v1/quota") { bearerAuth(bearer(forceRefresh = false)) }
        if (response.status.value == 401) {
            response = http.get("$baseUrl/v1/quota") { bearerAuth(bearer(forceRefresh = true)) }
        }
        if (!response.status.isSuccess()) throw errorFor(response)
        launcherJson.decodeFromString(AiQuota.serializer(), response.bodyAsText())
    }

    /**
     * Petición JSON genérica contra el backend. Mismo auth y mismo reintento
     * ante 401 que [chat]; timeout corto propio.
     */
    suspend fun json(method: HttpMethod, path: String, body: JsonObject? = null): JsonElement =
        guarded {
            lateinit var parsed: JsonElement
            for (attempt in 0 until 2) {
                val done = http.prepareRequest("$baseUrl$path") {
                    this.method = method
                    bearerAuth(bearer(forceRefresh = attempt == 1))
                    if (body != null) {
                        contentType(ContentType.Application.Json)
                        setBody(body.toString())
                    }
                    timeout { requestTimeoutMillis = 20_000L }
                }.execute { response ->
                    // 401 en el primer intento: se reintenta con token refrescado.
                    if (response.status.value == 401 && attempt == 0) return@execute false
                    if (!response.status.isSuccess()) throw errorFor(response)
                    // Only assigned when the block returns true, so the lateinit read at the end
                    // of the loop is always initialized by then.
                    parsed = launcherJson.parseToJsonElement(response.bodyAsText())
                    true
                }
                if (done) return@guarded parsed
            }
            throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
        }

    /**
     * Chat completions sin streaming. Ante 401 pide un token refrescado y
     * reintenta a lo sumo una vez.
     */
    suspend fun chat(body: JsonObject): AiCompletion = guarded {
        var response = http.post("$baseUrl/v1/chat/completions") {
            bearerAuth(bearer(forceRefresh = false))
            contentType(ContentType.Application.Json)
            setBody(body.toString())
            // TIMEOUT_MS is longer than the 20 s used by json because completions can take long to
            // generate.
            timeout { requestTimeoutMillis = TIMEOUT_MS }
        }
        // A second 401 after refreshing goes to errorFor and surfaces as not_signed_in.
        if (response.status.value == 401) {
            response = http.post("$baseUrl/v1/chat/completions") {
                bearerAuth(bearer(forceRefresh = true))
                contentType(ContentType.Application.Json)
                setBody(body.toString())
                timeout { requestTimeoutMillis = TIMEOUT_MS }
            }
        }
        if (!response.status.isSuccess()) throw errorFor(response)
        parseCompletion(launcherJson.parseToJsonElement(response.bodyAsText()).jsonObject)
    }

    /**
     * Chat completions en streaming: las deltas de contenido se emiten en vivo
     * vía [onEvent] y el resultado ensamblado (contenido + tool_calls
     * fragmentados por índice) llega como [AiCompletion]. Misma auth +
     * reintento 401 que [chat].
     */
    suspend fun stream(body: JsonObject, onEvent: (AiStreamEvent) -> Unit): AiCompletion =
        guarded {
            for (attempt in 0 until 2) {
                val completion = http.preparePost("$baseUrl/v1/chat/completions") {
                    bearerAuth(bearer(forceRefresh = attempt == 1))
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }.execute { response ->
                    if (response.status.value == 401 && attempt == 0) return@execute null
                    if (!response.status.isSuccess()) throw errorFor(response)
                    // The body is read inside execute because the streamed response is only
                    // readable within this block. The reader is closed once readSse returns or
                    // throws.
                    response.bodyAsChannel().toInputStream().bufferedReader().use { readSse(it, onEvent) }
                }
                if (completion != null) return@guarded completion
            }
            throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
        }

    /**
     * Escanea el SSE de un chat en streaming. Las deltas de contenido y el
     * razonamiento se emiten en vivo; los tool_calls llegan fragmentados por
     * índice (id/nombre en un chunk, los argumentos como texto a trozos) y se
     * ensamblan en el [AiCompletion] del final. Se detiene en `data: [DONE]`.
     */
    fun readSse(reader: BufferedReader, onEvent: (AiStreamEvent) -> Unit): AiCompletion {
        val content = StringBuilder()
        var sawContent = false
        // Sorted by index so the assembled tool calls come out in stream order whatever order the
        // chunks arrive in.
        val calls = sortedMapOf<Int, CallBuilder>()
        var finish: String? = null
        var input = 0L
        var output = 0L
        while (true) {
            val line = reader.readLine() ?: break
            // Non-data lines such as event names, ":" comments and blank separators are skipped.
            if (!line.startsWith("data:")) continue
            val data = line.removePrefix("data:").trim()
            // Reading stops here even if the connection stays open.
            if (data == "[DONE]") break
            if (data.isEmpty()) continue
            // A chunk that is not a JSON object is skipped instead of failing the whole stream.
            val obj = runCatching { launcherJson.parseToJsonElement(data).jsonObject }.getOrNull() ?: continue
            (obj["error"] as? JsonObject)?.let { err ->
                val message = err["message"]?.jsonPrimitive?.contentOrNull ?: err.toString()
                throw HostError.network("Enzica stream failed: $message", errorCode = "stream_error")
            }
            (obj["usage"] as? JsonObject)?.let { u ->
                input = u["prompt_tokens"]?.jsonPrimitive?.longOrNull ?: input
                // Usage keeps the last value reported. Fields that are absent leave the previous
                // count intact.
                output = u["completion_tokens"]?.jsonPrimitive?.longOrNull ?: output
            }
            // Only the first choice is read. Chunks without choices, such as a usage-only chunk,
            // stop here.
            val choice = (obj["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: continue
            choice["finish_reason"]?.jsonPrimitive?.contentOrNull?.let { finish = it }
            val delta = choice["delta"] as? JsonObject ?: continue
            delta["content"]?.jsonPrimitive?.contentOrNull?.let {
                if (it.isNotEmpty()) {
                    sawContent = true
                    content.append(it)
                    onEvent(AiStreamEvent.Content(it))
                }
            }
            delta["reasoning_content"]?.jsonPrimitive?.contentOrNull?.let {
                if (it.isNotEmpty()) onEvent(AiStreamEvent.Reasoning(it))
            }
            (delta["tool_calls"] as? JsonArray)?.forEach { el ->
                val tc = el as? JsonObject ?: return@forEach
                // A tool call without an index accumulates under index 0.
                val index = tc["index"]?.jsonPrimitive?.intOrNull ?: 0
                val b = calls.getOrPut(index) { CallBuilder() }
                tc["id"]?.jsonPrimitive?.contentOrNull?.let { b.id = it }
                (tc["function"] as? JsonObject)?.let { fn ->
                    fn["name"]?.jsonPrimitive?.contentOrNull?.let {
                        // Only the first name for an index is kept, so ToolCallStarted fires at
                        // most once per index.
                        if (b.name.isEmpty()) {
                            b.name = it
                            onEvent(AiStreamEvent.ToolCallStarted(index, it))
                        }
                    }
                    // Arguments arrive as text fragments and are concatenated in arrival order.
                    fn["arguments"]?.jsonPrimitive?.contentOrNull?.let { b.args.append(it) }
                }
            }
        }
        // content stays null unless at least one non-empty delta arrived. Reasoning is only
        // emitted, never stored. Calls that never got a name are dropped, a missing id becomes
        // "call_<index>", and blank arguments become "{}".
        return AiCompletion(
            content = if (sawContent) content.toString() else null,
            toolCalls = calls.entries
                .filter { it.value.name.isNotEmpty() }
                .map { (index, b) ->
                    AiToolCall(
                        id = b.id.ifEmpty { "call_$index" },
                        name = b.name,
                        arguments = b.args.toString().ifBlank { "{}" },
                    )
                },
            finishReason = finish,
            inputTokens = input,
            outputTokens = output,
        )
    }

    /**
     * Parsea una respuesta chat.completions (forma OpenAI). Sin `choices` falla
     * con un [HostError] controlado; los `tool_calls` sin `function` o sin nombre
     * se descartan, y los que no traen id reciben `call_<índice>`.
     */
    fun parseCompletion(obj: JsonObject): AiCompletion {
        val choice = obj["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: throw HostError("internal_error", "Enzica returned no choices")
        // A missing message yields null content and no tool calls rather than an error.
        val message = choice["message"]?.jsonObject ?: JsonObject(emptyMap())

        // idx is the position in the raw array, counting skipped entries, so generated ids match
        // the original positions.
        val toolCalls = (message["tool_calls"] as? JsonArray)?.mapIndexedNotNull { idx, el ->
            val tc = el as? JsonObject ?: return@mapIndexedNotNull null
            val fn = tc["function"] as? JsonObject ?: return@mapIndexedNotNull null
            AiToolCall(
                id = tc["id"]?.jsonPrimitive?.contentOrNull ?: "call_$idx",
                name = fn["name"]?.jsonPrimitive?.contentOrNull ?: return@mapIndexedNotNull null,
                arguments = fn["arguments"]?.jsonPrimitive?.contentOrNull ?: "{}",
            )
        }.orEmpty()

        val usage = obj["usage"] as? JsonObject
        return AiCompletion(
            content = message["content"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull,
            toolCalls = toolCalls,
            finishReason = choice["finish_reason"]?.jsonPrimitive?.contentOrNull,
            inputTokens = usage?.get("prompt_tokens")?.jsonPrimitive?.longOrNull ?: 0L,
            outputTokens = usage?.get("completion_tokens")?.jsonPrimitive?.longOrNull ?: 0L,
        )
    }

    companion object {
        /** Plazo de las peticiones de chat a Enzica, en milisegundos. */
        const val TIMEOUT_MS = 120_000L
    }

    private suspend fun bearer(forceRefresh: Boolean): String = try {
        token(forceRefresh)
    } catch (e: UserFacingException) {
        // Un fallo al obtener el token se muestra como sesión no iniciada.
        throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
    } catch (e: CancellationException) {
        // This branch must stay before the generic Exception branch, or cancellation would become
        // not_signed_in.
        throw e
    } catch (e: Exception) {
        // The cause's message is appended so the reason for the token failure stays visible.
        throw HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica. (${e.message})")
    }

    /** Mapea una respuesta HTTP de error a un [HostError] con mensaje visible. */
    private suspend fun errorFor(response: HttpResponse): HostError {
        val code = response.status.value
        val error = AllavelApiException.from(response)
        val errorCode = error.code
        val detail = error.detail
        // Retry-After is read as seconds, so "30" becomes 30000 ms. A missing or non-numeric
        // header falls back to 60000 ms.
        val retryAfterMs = (response.headers["Retry-After"]?.toLongOrNull()?.times(1000)) ?: 60_000L
        return when {
            code == 401 -> HostError("not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.")
            // A 429 is reported as exhausted quota only when the body's error code says so. Any
            // other 429 is treated as rate limiting.
            code == 429 && errorCode == "quota_exceeded" ->
                HostError("quota_exceeded", "Today's Enzica quota is used up: $detail")
            code == 429 -> HostError.rateLimited(retryAfterMs)
            code == 413 -> HostError("too_large", "The AI request is too large: $detail")
            code == 400 -> HostError(
                "invalid_argument",
                "Enzica rejected the request: $detail",
                HostError.detailsOf("path" to "request"),
            )
            code >= 500 -> HostError.network("Enzica is unavailable ($errorCode): $detail", httpStatus = code)
            else -> HostError("internal_error", "Enzica answered HTTP $code: $detail")
        }
    }

    /** Envuelve las fallas de red/timeout en [HostError] (visible), preservando los ya mapeados. */
    private suspend fun <T> guarded(block: suspend () -> T): T = try {
        block()
    } catch (e: HostError) {
        // Errors already mapped by errorFor or bearer pass through unchanged.
        throw e
    } catch (e: HttpRequestTimeoutException) {
        // This branch must stay before IOException, because Ktor's timeout exception is an
        // IOException and would otherwise be reported as a network failure.
        throw HostError("timeout", "Enzica did not answer within ${TIMEOUT_MS / 1000} seconds")
    } catch (e: CancellationException) {
        // Cancellation is rethrown as-is so coroutine cancellation is not reported as an Enzica
        // error.
        throw e
    } catch (e: IOException) {
        throw HostError.network("Could not reach Enzica: ${e.message ?: e::class.java.simpleName}")
    }

    /** Acumulador por índice de los `tool_calls` que un stream fragmenta en chunks. */
    private class CallBuilder(
        var id: String = "",
        var name: String = "",
        val args: StringBuilder = StringBuilder(),
    )
}
