package com.allavel.launcher.features.dropinstall

/** The user's decisions for a drop: which item indices to install, chosen worlds per index, and Iris opt-in. */
data class DropChoice(
    val checked: Set<Int>,
    val worlds: Map<Int, String> = emptyMap(),
    val iris: Boolean = false,
)
