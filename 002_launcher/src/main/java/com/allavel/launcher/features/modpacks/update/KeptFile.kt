package com.allavel.launcher.features.modpacks.update

/**
 * A file kept as-is by an update, with the [reason] it was kept (see [KeepReason]).
 */
data class KeptFile(val path: String, val reason: KeepReason)
