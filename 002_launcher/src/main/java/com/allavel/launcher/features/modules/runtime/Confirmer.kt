package com.allavel.launcher.features.modules.runtime

/**
 * Approval gate for permissions that need the user's confirmation.
 * Suspends until a decision is made.
 */
interface Confirmer {
    /**
     * Must be called from a coroutine; the returned decision answers only this one request.
     */
    suspend fun confirm(request: ConfirmRequest): ConfirmDecision
}
