package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelAuthState

import kotlinx.coroutines.flow.FlowCollector

internal class SignedInCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AllavelAuthState> {
    /**
     * Every auth state other than SignedIn maps to false.
     */
    override suspend fun emit(value: AllavelAuthState) = downstream.emit(value is AllavelAuthState.SignedIn)
}
