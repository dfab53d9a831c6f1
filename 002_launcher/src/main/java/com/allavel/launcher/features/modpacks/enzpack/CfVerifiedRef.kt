package com.allavel.launcher.features.modpacks.enzpack

/** One authenticated CurseForge match. */
data class CfVerifiedRef(val projectId: Int, val fileId: Int, val sha1: String, val fingerprint: Long, val size: Long)
