package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/** Persisted index of the files in the quarantine folder. */
@Serializable
data class QuarantineIndex(val files: List<QuarantinedFile> = emptyList())
