package com.allavel.launcher.auth.allavel

/** Whether the launcher holds an Allavel session, and for whom. */
sealed interface AllavelAuthState {
    data object SignedOut : AllavelAuthState

    data class SignedIn(val user: AllavelUser) : AllavelAuthState
}
