package com.allavel.launcher.features.cloudsync

/**
 * Returns the whole repo listing; nothing here narrows it to instance entries.
 */
class RemoteInstancesListing(private val cloudSync: CloudSync) {
    suspend operator fun invoke(repo: String): SyncListing = cloudSync.client.list(repo)
}
