package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

/** An allow/disallow rule, matched on the OS and on launcher features. */
@Serializable
data class Rule(
    val action: String = "allow",
    val os: OsRule? = null,
    val features: Map<String, Boolean>? = null,
)

/** The `os` part of a [Rule]; [version] is a regular expression on the OS version. */
@Serializable
data class OsRule(
    val name: String? = null,
    val arch: String? = null,
    val version: String? = null,
    val versionRange: VersionRange? = null,
)
