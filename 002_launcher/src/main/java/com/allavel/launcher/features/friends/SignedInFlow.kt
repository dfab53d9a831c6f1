/*
 * Boolean signed-in view of an auth-state flow: each collect runs the source anew through a
 * SignedInCollector wrapping the caller's collector.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SignedInFlow(private val source: Flow<AllavelAuthState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(SignedInCollector(collector))
}
