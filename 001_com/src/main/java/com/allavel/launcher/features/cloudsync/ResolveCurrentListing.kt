package com.allavel.launcher.features.cloudsync

/**
 * Lists the repo again on every call; no listing is cached here.
 */
class ResolveCurrentListing(private val cloudSync: CloudSync) {
    suspend operator fun invoke(repo: String): SyncListing = cloudSync.client.list(repo)
}
