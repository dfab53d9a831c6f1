/*
 * Turns failed Allavel API responses into an IOException carrying the status, error code and
 * message. from reads the body, treating a read failure as an empty body, and parse pulls out the
 * error object or falls back.
 */
package com.allavel.launcher.auth.allavel

import com.allavel.launcher.core.net.launcherJson

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import java.io.IOException

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A typed failure reported by the Allavel API. */
class AllavelApiException(
    val status: Int,
    val code: String,
    val detail: String,
) : IOException("$detail ($code, HTTP $status)") {
    companion object {
        /** Build from an `{error:{code,message}}` body, falling back to the raw body or [fallback]. */
        fun parse(status: Int, body: String, fallback: String = "HTTP $status"): AllavelApiException {
            // Malformed JSON, a non-object root or a non-object error all give null, so the
            // fallbacks below apply.
            val root = runCatching {
                launcherJson.parseToJsonElement(body).jsonObject["error"]?.jsonObject
            }.getOrNull()
            val code = root?.get("code")?.jsonPrimitive?.contentOrNull ?: "http_$status"
            // For example, status 503 with body "down" gives code http_503 and message "down", and
            // a blank body gives the fallback.
            val message = root?.get("message")?.jsonPrimitive?.contentOrNull
                ?: body.take(200).ifBlank { fallback }
            return AllavelApiException(status, code, message)
        }

        suspend fun from(response: HttpResponse): AllavelApiException {
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            return parse(response.status.value, body, response.status.description)
        }
    }
}
