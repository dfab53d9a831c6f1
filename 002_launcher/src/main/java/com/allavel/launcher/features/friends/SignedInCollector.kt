/*
 * Forwards true downstream for each auth state that is SignedIn, and false for any other state.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState

import kotlinx.coroutines.flow.FlowCollector

class SignedInCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<AllavelAuthState> {
    override suspend fun emit(value: AllavelAuthState) =
        downstream.emit(value is AllavelAuthState.SignedIn)
}
