/*
 * Immutable request for a server made from the pack at source: software, Minecraft version, build,
 * optional loader version, Java major version, memory and EULA consent.
 */
package com.allavel.launcher.features.hosting.local

import java.nio.file.Path

data class PackServerRequest(
    val name: String,
    val source: Path,
    val software: String,
    val softwareName: String,
    val minecraftVersion: String,
    val build: String,
    val loaderVersion: String?,
    val javaMajor: Int,
    val memoryMb: Int,
    val eulaAccepted: Boolean,
)
