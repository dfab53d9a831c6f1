package com.allavel.launcher.features.discover.compare

/** Everything the rules need to pick out a before and an after. */
data class ComparePicture(
    val url: String,
    val title: String?,
    val description: String?,
)
