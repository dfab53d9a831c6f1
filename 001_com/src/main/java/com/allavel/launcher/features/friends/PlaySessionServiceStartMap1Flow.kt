package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState

import kotlinx.coroutines.flow.Flow

/*
 * Maps each [AllavelAuthState] to whether the user is signed in.
 */
class PlaySessionServiceStartMap1Flow(private val flow: Flow<AllavelAuthState>) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect {
            // Every state other than SignedIn maps to false, and repeated states are emitted again
            // without deduplication.
            collector.emit(it is AllavelAuthState.SignedIn)
        }
    }
}
