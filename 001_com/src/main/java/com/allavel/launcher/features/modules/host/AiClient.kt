package com.allavel.launcher.features.modules.host

import com.allavel.launcher.features.modules.runtime.HostError
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.InputStreamReader

/** Streams one `/v1/chat` turn, reporting events to [onEvent], and returns the completed
 *  turn. A 401 on the first attempt is retried once with `bearer(true)`. */
internal suspend fun AiClient.stream(
    body: JsonObject,
    onEvent: (AiStreamEvent) -> Unit,
): AiCompletion {
    // A stream key already in the body is replaced, because the right-hand pair wins in a map
    // plus.
    val payload = JsonObject(body + ("stream" to JsonPrimitive(true)))
    var retriedAuth = false
    while (true) {
        // The first attempt asks for bearer(false); only the retry after a 401 asks for
        // bearer(true).
        val bearer = bearer(retriedAuth)
        var completion: AiCompletion? = null
        var retry = false
        http.preparePost("$baseUrl/v1/chat") {
            bearerAuth(bearer)
            contentType(ContentType.Application.Json)
            setBody(payload.toString())
            timeout { requestTimeoutMillis = 120_000 }
        }.execute { resp ->
            if (resp.status.value == 401 && !retriedAuth) {
                // Leave without reading the body; the loop reissues the request once execute has
                // returned.
                retry = true
                return@execute
            }
            if (!resp.status.isSuccess()) throw resp.errorFor()
            val channel = resp.bodyAsChannel()
            val stream = channel.toInputStream()
            // Read the blocking stream on the IO dispatcher.
            completion = withContext(Dispatchers.IO) {
                readStream(InputStreamReader(stream, Charsets.UTF_8), onEvent)
            }
        }
        // retriedAuth stays true afterwards, so a second 401 falls through to errorFor and throws.
        if (retry) {
            retriedAuth = true
            continue
        }
        return completion ?: throw HostError(
            "not_signed_in", "Sign in to your Allavel account in the launcher to use Enzica.",
        )
    }
}
