package com.allavel.launcher.features.safety

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProviderRef

// What the launcher concluded about a content source. [Verified] = confirmed provider. [Modified] = the
// provider with a reference to the original it differs from. [Unverified] = could not be confirmed.
// [Pending] = no conclusion yet.
sealed interface SourceVerdict {
    data class Verified(val provider: ContentProvider) : SourceVerdict
    data class Modified(val provider: ContentProvider, val original: ProviderRef) : SourceVerdict
    /**
     * Carries no provider, so no provider details are available for this case.
     */
    data object Unverified : SourceVerdict
    /**
     * Distinct from Unverified: no check has concluded yet, so this is not a failed confirmation.
     */
    data object Pending : SourceVerdict
}
