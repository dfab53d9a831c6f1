package com.allavel.launcher.content

import kotlinx.serialization.Serializable

/**
 * The identity of one on-disk file, keyed by [sha1]. Every field other than [sha1] is
 * optional and defaults to null.
 */
@Serializable
data class ContentIdentity(
    /** SHA-1 hash; the identity key. */
    val sha1: String,

    /** SHA-512 hash. */
    val sha512: String? = null,
    /** File size in bytes. */
    val size: Long? = null,
    /** The scan's lastModified baseline. */
    val seen: Long? = null,
    /** The fingerprint of this file. */
    val fingerprint: Long? = null,

    // Per-provider resolutions of this file; each side is independent and both may be set.
    val modrinth: ProviderRef? = null,
    val curseforge: ProviderRef? = null,
) {
    /** The ref for [provider]. */
    fun ref(provider: ContentProvider): ProviderRef? = when (provider) {
        // The when has no else branch, so a new ContentProvider entry will not compile until it is
        // mapped here and in with.
        ContentProvider.MODRINTH -> modrinth
        ContentProvider.CURSEFORGE -> curseforge
    }

    /** A copy with [ref] set on [provider] (other sides untouched). */
    fun with(provider: ContentProvider, ref: ProviderRef): ContentIdentity = when (provider) {
        // Replaces any ref already on that side; sha1, the other metadata and the other provider's
        // ref carry over unchanged.
        ContentProvider.MODRINTH -> copy(modrinth = ref)
        ContentProvider.CURSEFORGE -> copy(curseforge = ref)
    }
}
