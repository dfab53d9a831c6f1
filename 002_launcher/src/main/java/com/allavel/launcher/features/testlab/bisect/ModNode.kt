/*
 * Immutable mod record with key, title, and provided and required identifier sets; equality
 * compares all four.
 */
package com.allavel.launcher.features.testlab.bisect

data class ModNode(
    val key: String,
    val title: String,
    val provides: Set<String>,
    val requires: Set<String>,
)
