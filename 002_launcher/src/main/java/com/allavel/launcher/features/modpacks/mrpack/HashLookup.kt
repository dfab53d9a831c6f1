package com.allavel.launcher.features.modpacks.mrpack

/**
 * Resuelve ficheros por su SHA-1.
 */
interface HashLookup {
    /**
     * Para cada SHA-1 pedido que se conozca, el fichero remoto que lo
     * contiene. Los sha1s ausentes del mapa no son conocidos.
     */
    suspend fun lookup(sha1s: Collection<String>): Map<String, RemoteFile>
}
