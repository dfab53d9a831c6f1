package com.allavel.launcher.features.home

import kotlinx.serialization.Serializable

/**
 * A missing body field decodes to the default instead of failing.
 */
@Serializable
private data class PatchNoteBody(val body: String = "")
