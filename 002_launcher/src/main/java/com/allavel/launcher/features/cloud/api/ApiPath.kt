package com.allavel.launcher.features.cloud.api

import io.ktor.http.encodeURLPathPart

/**
 * Path below `/api/`. Segments are validated (non-empty, no `.`/`..`, bounded
 * length) and each is URL-encoded on its own, so a segment can't escape the
 * `/api/` prefix.
 */
class ApiPath(segments: List<String>) {
    /**
     * Copied so later changes to the caller's list can't bypass validation.
     */
    val segments: List<String> = segments.toList()
    val encoded: String

    init {
        require(
            this.segments.isNotEmpty() &&
                this.segments.all { it.isNotEmpty() && it != "." && it != ".." && it.length <= MAX_SEGMENT },
        ) { "Bad Cloud API path" }
        encoded = "/api/" + this.segments.joinToString("/") { seg -> seg.encodeURLPathPart() }
    }

    /**
     * Builds a new ApiPath, so appended segments are validated too.
     */
    operator fun plus(more: List<String>): ApiPath = ApiPath(segments + more)

    /**
     * Equality follows the encoded form, matching hashCode.
     */
    override fun equals(other: Any?): Boolean = other is ApiPath && other.encoded == encoded

    override fun hashCode(): Int = encoded.hashCode()

    override fun toString(): String = encoded

    companion object {
        const val MAX_SEGMENT = 1024
    }
}
