package com.allavel.launcher.features.storage

/** The total bytes an instance holds on disk. */
data class InstanceUsage(val id: String, val name: String, val bytes: Long)
