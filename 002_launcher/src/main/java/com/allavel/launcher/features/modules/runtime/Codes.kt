/*
 * Gathers the error code strings in one object; each value is its constant's name in lower case,
 * so a code can be matched by name or by value.
 */
package com.allavel.launcher.features.modules.runtime

/** Error `code` strings. */
object Codes {
    /**
     * As const vals, these strings are inlined at each use site, so changing a value needs its
     * callers recompiled.
     */
    const val PERMISSION_DENIED = "permission_denied"
    const val INVALID_ARGUMENT = "invalid_argument"
    const val NOT_FOUND = "not_found"
    const val PATH_OUTSIDE_INSTANCE = "path_outside_instance"
    const val FORBIDDEN_PATH = "forbidden_path"
    const val TOO_LARGE = "too_large"
    const val IO_ERROR = "io_error"
    const val INSTANCE_RUNNING = "instance_running"
    const val NO_COMPATIBLE_VERSION = "no_compatible_version"
    const val NETWORK_ERROR = "network_error"
    const val HOST_NOT_ALLOWED = "host_not_allowed"
    const val TIMEOUT = "timeout"
    const val RATE_LIMITED = "rate_limited"
    const val QUOTA_EXCEEDED = "quota_exceeded"
    const val NOT_SIGNED_IN = "not_signed_in"
    const val USER_DENIED = "user_denied"
    const val BUDGET_EXCEEDED = "budget_exceeded"
    const val INTERNAL_ERROR = "internal_error"
    const val CANCELLED = "cancelled"
}
