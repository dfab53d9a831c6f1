package com.allavel.launcher.features.aiassist.crash

/**
 * One concrete action proposed to fix a crash.
 * Each carries an optional [reason] for display; AI-derived ones are flagged [fromAi].
 */
sealed interface FixAction {
    /**
     * Neither reason nor fromAi is part of key, so one action proposed both with and without AI
     * shares a key. Key also ignores keep, title and requiredBy. Disabling and updating one mod
     * differ only by prefix, as in "disable:" versus "update:" before the same ref.
     */
    val reason: String?
    val fromAi: Boolean

    /** Stable id for this action. */
    val key: String
        get() =
            when (this) {
                is DisableMod -> "disable:${mod.ref}"
                is UpdateMod -> "update:${mod.ref}"
                is InstallProject -> "install:$projectId"
                is RemoveDuplicate -> "remove:${mod.ref}"
            }

    /** Disable the given [mod]. */
    data class DisableMod(
        val mod: ModEntry,
        override val reason: String? = null,
        override val fromAi: Boolean = false,
    ) : FixAction

    /** Update the given [mod]. */
    data class UpdateMod(
        val mod: ModEntry,
        override val reason: String? = null,
        override val fromAi: Boolean = false,
    ) : FixAction

    /** Install the missing dependency [projectId]; [requiredBy] is the mod that needs it. */
    data class InstallProject(
        val projectId: String,
        val title: String,
        val author: String?,
        val requiredBy: ModEntry,
        override val reason: String? = null,
        override val fromAi: Boolean = false,
    ) : FixAction

    /** Remove [mod], a duplicate of [keep], which stays installed. */
    data class RemoveDuplicate(
        val mod: ModEntry,
        val keep: ModEntry,
        override val reason: String? = null,
        override val fromAi: Boolean = false,
    ) : FixAction
}
