/*
 * Pairs a raw Java version string with its parsed major number.
 */
package com.allavel.launcher.game.java

internal data class JavaVersionInfo(
    val version: String,
    val major: Int,
)
