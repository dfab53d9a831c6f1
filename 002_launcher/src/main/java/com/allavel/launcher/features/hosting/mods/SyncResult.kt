package com.allavel.launcher.features.hosting.mods

/**
 * Outcome of syncing a client instance's mods into a server.
 *
 * @property copied the jars that were copied over.
 * @property clientOnly jars skipped because they only run on the client.
 * @property alreadyThere jars already present on the server, left untouched.
 */
data class SyncResult(
    val copied: List<String>,
    val clientOnly: List<String>,
    val alreadyThere: List<String>,
)
