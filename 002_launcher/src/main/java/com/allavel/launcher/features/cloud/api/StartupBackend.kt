/*
 * Suspending calls to read and update a startup by id, list eggs, and switch a server's egg or
 * Java version.
 */
package com.allavel.launcher.features.cloud.api

/** Contrat du startup/eggs. */
interface StartupBackend {
    suspend fun get(id: String): Startup
    /**
     * All three settings default to null, so callers can name only the ones they pass.
     */
    suspend fun update(
        id: String,
        environment: Map<String, String>? = null,
        image: String? = null,
        command: String? = null,
    )
    suspend fun eggs(): List<Egg>
    suspend fun switchEgg(id: String, eggId: Int, wipe: Boolean): String?
    suspend fun switchJava(serverUuid: String, javaVersion: Int, restart: Boolean): String?
}
