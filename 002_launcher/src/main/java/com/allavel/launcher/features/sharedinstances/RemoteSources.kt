package com.allavel.launcher.features.sharedinstances

/** Looks up remote copies of an instance's local files. */
interface RemoteSources {
    suspend fun find(instanceId: String, files: List<LocalFile>): Result

    data class Result(val found: Map<String, RemoteRef>, val skipped: Set<String>)
}
