package com.allavel.launcher.features.servers.join

/**
 * A modpack a server suggests.
 *
 * Two shapes: [Code] (a pack code) or [Link] (a URL).
 */
sealed interface SuggestedPack {
    /** Pack identified by a code. */
    data class Code(val code: String) : SuggestedPack

    /** Pack identified by a URL. */
    data class Link(val url: String) : SuggestedPack
}
