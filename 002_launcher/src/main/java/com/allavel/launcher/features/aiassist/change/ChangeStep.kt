/*
 * Defines the four step kinds a ChangePlan can hold; because the interface is sealed, a when over
 * ChangeStep can cover every kind with no else branch.
 */
package com.allavel.launcher.features.aiassist.change

import com.allavel.launcher.features.aiassist.crash.ModEntry

/** A single step of a [ChangePlan]. */
sealed interface ChangeStep {
    /**
     * Shared by all four kinds and nullable, so any step may carry no reason.
     */
    val reason: String?

    data class Install(
        val projectId: String,
        val title: String,
        val author: String?,
        override val reason: String?,
    ) : ChangeStep

    data class Disable(
        val mod: ModEntry,
        override val reason: String?,
    ) : ChangeStep

    data class Remove(
        val mod: ModEntry,
        override val reason: String?,
    ) : ChangeStep

    data class SetMemory(
        val maxMb: Int,
        override val reason: String?,
    ) : ChangeStep
}
