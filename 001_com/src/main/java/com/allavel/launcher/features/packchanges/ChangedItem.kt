package com.allavel.launcher.features.packchanges

import kotlinx.serialization.Serializable

/** A single changed item of a pack, with its optional version change and changelog link. */
@Serializable
data class ChangedItem(
    val title: String,
    val folder: String,
    val fromVersion: String? = null,
    val toVersion: String? = null,
    val changelogUrl: String? = null,
)
