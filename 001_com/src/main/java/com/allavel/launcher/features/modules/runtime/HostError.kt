package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * An error carrying a stable [code], a human-readable message and JSON [details].
 *
 * [code] is a `snake_case` string so callers can branch on a stable identifier
 * rather than the human message. [details] carries a JSON-safe map.
 */
class HostError(
    val code: String,
    message: String,
    val details: Map<String, JsonElement> = emptyMap()
) : RuntimeException(message) {
    /** [details] as a `JsonObject`. */
    fun detailsJson(): JsonObject = JsonObject(details)

    /**
     * Factories fix the code string and the detail keys for each kind of error, so callers that
     * branch on code can rely on them.
     */
    companion object {
        /** An argument at [path] failed validation. */
        fun invalid(path: String, problem: String): HostError =
            HostError(
                code = "invalid_argument",
                message = if (path.isEmpty()) problem else "$path: $problem",
                details = mapOf("path" to JsonPrimitive(path))
            )

        /** A file-system operation failed. */
        fun io(reason: String?): HostError =
            HostError(
                code = "io_error",
                message = "File system operation failed: ${reason ?: "unknown error"}",
                details = mapOf("reason" to JsonPrimitive(reason ?: "unknown"))
            )

        /** A rate limit was reached; [retryAfterMs] tells when to try again. */
        fun rateLimited(retryAfterMs: Long): HostError =
            HostError(
                code = "rate_limited",
                message = "Rate limit reached; retry in $retryAfterMs ms",
                details = mapOf("retryAfterMs" to JsonPrimitive(retryAfterMs))
            )

        /** A network request failed. */
        fun network(message: String, status: Int? = null, reason: String? = null): HostError =
            HostError(
                code = "network_error",
                message = message,
                details = buildMap {
                    // Absent values are left out of the map rather than written as JSON null.
                    // Passing neither gives empty details.
                    if (status != null) put("status", JsonPrimitive(status))
                    if (reason != null) put("reason", JsonPrimitive(reason))
                }
            )

        /** Builds a JSON-safe details map from loose key/value pairs. */
        fun detailsOf(vararg pairs: Pair<String, Any?>): Map<String, JsonElement> =
            pairs.associate { (k, v) ->
                k to when (v) {
                    // Null becomes an explicit JSON null, unlike network(), which omits missing
                    // keys. Anything that is not JSON, a number or a boolean falls back to
                    // toString(). If a key repeats, the last pair wins.
                    null -> JsonNull
                    is JsonElement -> v
                    is Number -> JsonPrimitive(v)
                    is Boolean -> JsonPrimitive(v)
                    else -> JsonPrimitive(v.toString())
                }
            }
    }
}
