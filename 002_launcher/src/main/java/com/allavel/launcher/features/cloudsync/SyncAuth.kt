package com.allavel.launcher.features.cloudsync

/** The sync feature's access to the signed-in account. */
interface SyncAuth {
    /** Id of the signed-in account, or null when there is none. */
    val userId: String?
    /** Runs [block] with a bearer token for the signed-in account. */
    suspend fun <T> authorized(block: suspend (String) -> T): T
}
