package com.allavel.launcher.features.modpacks.update

/**
 * Why a file is kept as-is instead of being updated.
 */
enum class KeepReason {
    /** The user modified the file. */
    MODIFIED,

    /** The user removed the file. */
    REMOVED_BY_USER,

    /** The file is locked. */
    LOCKED,

    /** The file is a user copy. */
    USER_COPY,

    /** The file was added by the user. */
    USER_FILE,

    /** The file is protected. */
    PROTECTED,
}
