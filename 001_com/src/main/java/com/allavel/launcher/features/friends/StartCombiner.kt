package com.allavel.launcher.features.friends

// Pairs "signed in and enabled" with the visibility flag.
internal class StartCombiner : suspend (Boolean, Boolean, Boolean) -> Pair<Boolean, Boolean> {
    /**
     * Active only when both of the first two flags are true.
     */
    override suspend fun invoke(a: Boolean, b: Boolean, v: Boolean): Pair<Boolean, Boolean> = (a && b) to v
}
