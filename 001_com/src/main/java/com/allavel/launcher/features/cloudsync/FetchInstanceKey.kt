package com.allavel.launcher.features.cloudsync

/**
 * The key is fixed at construction; each call fetches that instance entry from the given repo.
 */
class FetchInstanceKey(private val cloudSync: CloudSync, private val key: String) {
    suspend operator fun invoke(repo: String): Pair<String, Long> =
        cloudSync.client.get(repo, SyncKind.INSTANCE, key)
}
