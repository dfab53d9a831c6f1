/*
 * Closed set of states for a create attempt: idle, working, limit or access refusal, or an error
 * carrying its cause.
 */
package com.allavel.launcher.features.hosting.cloud

internal sealed interface CreateResult {
    data object Idle : CreateResult
    data object Working : CreateResult
    data object LimitReached : CreateResult
    data object AccessNotEnabled : CreateResult
    data class Error(val error: Throwable) : CreateResult
}
