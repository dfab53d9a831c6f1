package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState

import kotlinx.coroutines.flow.Flow

/** Project the auth state to whether the user is signed in. */
internal class SignedInFlow(
    private val source: Flow<AllavelAuthState>,
) : Flow<Boolean> {
    /**
     * Each collector starts its own collection of source; equal consecutive values pass through.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) = source.collect(
        SignedInCollector(
            collector,
        ),
    )
}
