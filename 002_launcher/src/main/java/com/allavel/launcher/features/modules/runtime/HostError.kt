package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A host-API rejection carrying a stable error code and structured details. */
class HostError(
    /** Stable machine-readable code scripts match on (e.g. "permission_denied"). */
    val code: String,
    message: String,
    /**
     * Optional structured details (e.g. {@code {retryAfterMs}} on
     * rate_limited).
     */
    val details: Map<String, JsonElement> = emptyMap(),
) : RuntimeException(message) {

    /** Structured details as one JSON object. */
    fun detailsJson(): JsonObject = JsonObject(details)

    /**
     * Factories keep the code strings and detail keys consistent across call sites.
     */
    companion object {
        /** INVALID_ARGUMENT: malformed argument; [path] names it for the caller. */
        fun invalid(path: String, problem: String) = HostError(
            "invalid_argument",
            if (path.isEmpty()) problem else "$path: $problem",
            mapOf("path" to JsonPrimitive(path)),
        )

        // retryAfterMs is a JSON number in details, so scripts can wait on it without parsing the
        // message.
        fun rateLimited(retryAfterMs: Long) = HostError(
            "rate_limited",
            "Rate limit reached; retry in $retryAfterMs ms",
            mapOf("retryAfterMs" to JsonPrimitive(retryAfterMs)),
        )

        // status and reason are added only when non-null, so absent values are missing keys rather
        // than JSON null.
        fun network(message: String, status: Int? = null, reason: String? = null) = HostError(
            "network_error",
            message,
            buildMap {
                status?.let { put("status", JsonPrimitive(it)) }
                reason?.let { put("reason", JsonPrimitive(it)) }
            },
        )

        /** IO failure; [reason] describes what went wrong. */
        fun io(reason: String?) = HostError(
            "io_error",
            "File system operation failed: ${reason ?: "unknown error"}",
            mapOf("reason" to JsonPrimitive(reason ?: "unknown")),
        )

        /** Small builder for [details] from (key, value) pairs. */
        fun detailsOf(vararg pairs: Pair<String, Any?>): Map<String, JsonElement> =
            pairs.associate { (k, v) ->
                k to
                    when (v) {
                        // A null value keeps its key as JsonNull. Values that are not JSON,
                        // numbers or booleans fall back to their toString text.
                        null -> JsonNull
                        is JsonElement -> v
                        is Number -> JsonPrimitive(v)
                        is Boolean -> JsonPrimitive(v)
                        else -> JsonPrimitive(v.toString())
                    }
            }
    }
}
