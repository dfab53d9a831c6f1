package com.allavel.launcher.content

import kotlinx.serialization.Serializable

/** The mod platform a JAR's own metadata declares it for. */
@Serializable
enum class ModPlatform { FABRIC, QUILT, FORGE, NEOFORGE }

/** The syntax a dependency's version range is written in: Fabric predicates or Maven ranges. */
@Serializable
enum class RangeKind { FABRIC, MAVEN }
