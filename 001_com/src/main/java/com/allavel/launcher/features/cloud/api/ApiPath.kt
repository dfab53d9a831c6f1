package com.allavel.launcher.features.cloud.api

import io.ktor.http.encodeURLPathPart

/**
 * A Cloud API path kept as its raw segments. Each segment must be non-empty, must not be
 * `.` or `..`, and may be at most [MAX_SEGMENT] characters long. The segments are
 * percent-encoded with [encodeURLPathPart] to build [encoded], which also defines equality.
 */
class ApiPath(segments: List<String>) {
    init {
        // Rejecting "." and ".." matters because percent-encoding leaves dots unchanged, so such a
        // segment could be read as a dot segment in the URL.
        require(segments.isNotEmpty() && segments.all { it.isNotEmpty() && it != "." && it != ".." && it.length <= MAX_SEGMENT }) { "Bad Cloud API path" }
    }

    /**
     * A copy, so later changes to the caller's list cannot alter the path.
     */
    val segments: List<String> = segments.toList()

    /** The wire form, prefixed with `/api/`, each segment percent-encoded. */
    val encoded: String = "/api/" + segments.joinToString("/") { it.encodeURLPathPart() }

    /** A child path extended by [more] segments. */
    operator fun plus(more: List<String>): ApiPath = ApiPath(segments + more)

    /**
     * Equality compares the encoded form.
     */
    override fun equals(other: Any?): Boolean = other is ApiPath && other.encoded == encoded
    override fun hashCode(): Int = encoded.hashCode()
    override fun toString(): String = encoded

    companion object {
        /** Upper bound on the length of a single path segment. */
        const val MAX_SEGMENT = 1024
    }
}
