package com.allavel.launcher.content

/** An identity fact to record: the file with this [sha1] is [ref] at [provider]. */
data class KnownFile(
    val sha1: String,
    val provider: ContentProvider,
    val ref: ProviderRef,
    val sha512: String? = null,
)
