package com.allavel.launcher.content

import kotlinx.serialization.Serializable

/**
 * The persisted digest → provider map for one content file: its digests and
 * size, plus the reference of the file at each [ContentProvider].
 */
@Serializable
data class ContentIdentity(
    val sha1: String,
    val sha512: String? = null,
    val size: Long? = null,
    val seen: Long? = null,
    val fingerprint: Long? = null,
    val modrinth: ProviderRef? = null,
    val curseforge: ProviderRef? = null,
) {
    /**
     * Null means no reference for that provider. With no else branch, a new provider fails to
     * compile until it is mapped here and in with.
     */
    fun ref(provider: ContentProvider): ProviderRef? = when (provider) {
        ContentProvider.MODRINTH -> modrinth
        ContentProvider.CURSEFORGE -> curseforge
    }

    /** Returns a copy with the reference for [provider] replaced by [ref]. */
    fun with(provider: ContentProvider, ref: ProviderRef): ContentIdentity = when (provider) {
        // Only this field changes. Digests, size and the other reference carry over.
        ContentProvider.MODRINTH -> copy(modrinth = ref)
        ContentProvider.CURSEFORGE -> copy(curseforge = ref)
    }
}
