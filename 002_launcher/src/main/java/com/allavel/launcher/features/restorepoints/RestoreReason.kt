package com.allavel.launcher.features.restorepoints

import kotlinx.serialization.Serializable

/** Why a restore point was taken. */
@Serializable
enum class RestoreReason {
    /**
     * Serialized by constant name, so renaming a constant breaks reading stored values.
     */
    INSTALL,
    UPDATE,
    VERSION_CHANGE,
    MODPACK_UPDATE,
    BEFORE_RESTORE,
    MANUAL,
}
