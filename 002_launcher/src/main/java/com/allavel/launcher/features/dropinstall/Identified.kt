/*
 * Holds the provider that recognized a dropped file, its project reference and an optional install
 * candidate.
 */
package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProviderRef

data class Identified(
    val provider: ContentProvider,
    val ref: ProviderRef,
    val candidate: Candidate?,
)
