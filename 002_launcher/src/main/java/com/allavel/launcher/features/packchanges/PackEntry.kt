package com.allavel.launcher.features.packchanges

/** A single file of a pack, identified by its path and SHA-1. */
data class PackEntry(
    val path: String,
    val sha1: String,
    val project: String? = null,
    val title: String? = null
)
