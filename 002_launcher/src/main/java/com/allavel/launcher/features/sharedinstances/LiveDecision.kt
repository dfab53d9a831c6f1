package com.allavel.launcher.features.sharedinstances

/**
 * A live-sync decision: apply a version or skip.
 */
sealed interface LiveDecision {
    /** Nothing to apply, with the reason. */
    data class Skip(val why: LiveSkip) : LiveDecision

    /** Apply [latest], with [diff] describing the changes. */
    data class Apply(val latest: SharedVersion, val diff: SharedRules.Diff) : LiveDecision
}
