package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.modules.runtime.HostError
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

suspend fun AiClient.chat(body: JsonObject): AiCompletion {
    // Setting stream last overrides any caller value, so this call always gets a single JSON
    // reply.
    val request = JsonObject(body + ("stream" to JsonPrimitive(false)))
    var result: AiCompletion? = null

    // A 401 on the first attempt retries once with a refreshed token.
    for (attempt in 0 until 2) {
        val done = http.preparePost("$baseUrl/v1/chat") {
            // True only on the second attempt, asking for a refreshed token.
            bearerAuth(bearer(attempt == 1))
            contentType(ContentType.Application.Json)
            setBody(request.toString())
            // Applies per attempt, so a retried call can take up to twice this.
            timeout { requestTimeoutMillis = 120_000 }
        }.execute chatDone@{ response ->
            if (response.status.value == 401 && attempt == 0) return@chatDone false
            // Any other failure, including a 401 on the retry, throws instead of looping again.
            if (!response.status.isSuccess()) throw errorFor(response)
            val text = response.bodyAsText()
            result = parseCompletion(launcherJson.parseToJsonElement(text).jsonObject)
            true
        }
        if (done) break
    }

    return result ?: throw HostError(
        "not_signed_in",
        "Sign in to your Allavel account in the launcher to use Enzica.",
    )
}
