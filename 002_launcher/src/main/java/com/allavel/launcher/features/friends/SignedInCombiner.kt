package com.allavel.launcher.features.friends

/**
 * Combiner for the signed-in state: true only when both inputs are true.
 */
internal class SignedInCombiner {
    /**
     * Marked suspend so it fits where a suspending transform is required, though it never actually
     * suspends.
     */
    suspend operator fun invoke(
        signedIn: Boolean,
        configured: Boolean,
    ): Boolean = signedIn && configured
}
