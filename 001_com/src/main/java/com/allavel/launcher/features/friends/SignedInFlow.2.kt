package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Follows [upstream] and emits whether the authentication state is signed in. */
private class SignedInFlow(
    private val upstream: Flow<AllavelAuthState>,
) : Flow<Boolean> {
    /**
     * Collects upstream authentication states and maps them to signed-in status.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            // Every upstream state is emitted, so repeated states repeat the value, and any state
            // other than SignedIn counts as signed out.
            collector.emit(it is AllavelAuthState.SignedIn)
        }
    }
}
