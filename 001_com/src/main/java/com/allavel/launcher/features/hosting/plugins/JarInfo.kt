package com.allavel.launcher.features.hosting.plugins

import kotlinx.serialization.Serializable

/** Name and version read from a jar's descriptor, plus its SHA-1 when asked for. */
@Serializable
data class JarInfo(val name: String? = null, val version: String? = null, val sha1: String? = null)
