/*
 * Result of a release build: client and server paths, an optional changelog, and mod counts per
 * side.
 */
package com.allavel.launcher.features.packauthor

import java.nio.file.Path

data class PackReleaseResult(
    val version: String,
    val client: Path,
    val server: Path,
    val changelog: Path?,
    val clientMods: Int,
    val serverMods: Int,
)
