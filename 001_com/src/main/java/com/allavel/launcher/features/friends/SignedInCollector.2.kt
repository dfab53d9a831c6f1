package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState
import kotlinx.coroutines.flow.FlowCollector

internal class SignedInFlowInvoke(private val downstream: FlowCollector<Boolean>) : FlowCollector<AllavelAuthState> {
    override suspend fun emit(value: AllavelAuthState) {
        // Emits once per upstream value, so repeated states repeat downstream.
        downstream.emit(value is AllavelAuthState.SignedIn)
    }
}
