package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits true for each SignedIn auth state, false for any other.
 */
class SignedInFlow(
    private val source: Flow<AllavelAuthState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SignedInFlowInvoke(collector))
    }
}
