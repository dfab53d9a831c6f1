package com.allavel.launcher.features.cloud.api

/**
 * Backend de bases MySQL d'un serveur, abstrait derrière une interface.
 */
interface DatabasesBackend {
    /**
     * id names the server; dbId in delete names one of its databases.
     */
    suspend fun list(id: String): DatabaseList
    suspend fun create(id: String, name: String): Database
    suspend fun delete(id: String, dbId: String)
}
