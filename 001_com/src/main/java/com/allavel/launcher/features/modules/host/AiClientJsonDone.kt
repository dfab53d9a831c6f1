package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement

/**
 * Returns false only for a first-attempt 401 so the caller can retry. Other failures throw.
 */
private suspend fun AiClient.jsonDone(
    attempt: Int,
    response: HttpResponse,
    parsed: Ref.ObjectRef<JsonElement?>,
): Boolean {
    if (response.status.value == 401 && attempt == 0) return false
    if (!response.status.isSuccess()) throw errorFor(response)
    val text = response.bodyAsText()
    // A blank body yields null instead of a parse error.
    parsed.element = if (text.isBlank()) null else launcherJson.parseToJsonElement(text)
    return true
}
