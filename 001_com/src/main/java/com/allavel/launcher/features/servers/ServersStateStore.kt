/*
 * Keeps the servers screen's favorites, compact-list flag and version-to-modpack-instance map in
 * one JSON-backed state. Reads use the store's current value, writes go through mutate, which
 * passes a copy-based transform to JsonFileStore.update, and observers follow state.
 */
package com.allavel.launcher.features.servers

import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.servers.protocol.ServerAddress
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path
import java.util.UUID

/** Favoritos y preferencias de Servidores, persistidos vía JsonFileStore. */
class ServersStateStore(file: Path) {

    /**
     * The lambda supplies a default ServersStateFile: version 1, no favorites, no modpack
     * mappings, compact list off.
     */
    private val store = JsonFileStore(file, ServersStateFile.serializer()) { ServersStateFile() }

    val state: StateFlow<ServersStateFile> = store.state

    private fun mutate(transform: (ServersStateFile) -> ServersStateFile) = store.update(transform)

    /** Devuelve el favorito creado, o null si ya existía un favorito con esa dirección. */
    fun addFavorite(name: String, address: ServerAddress): FavoriteServer? {
        val addr = address.toString()
        // Duplicates are matched on the address text ignoring case, so "MC.Host:25565" and
        // "mc.host:25565" count as the same server.
        if (store.value.favorites.any { it.address.equals(addr, ignoreCase = true) }) return null
        // A blank or whitespace-only name falls back to the address text.
        val fav = FavoriteServer(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifEmpty { addr },
            address = addr,
            addedAtEpochMs = System.currentTimeMillis(),
        )
        mutate { it.copy(favorites = it.favorites + fav) }
        return fav
    }

    /**
     * A blank new name keeps the old one, and an unknown id leaves the list unchanged.
     */
    fun renameFavorite(id: String, name: String) =
        mutate { s -> s.copy(favorites = s.favorites.map { if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }) else it }) }

    fun removeFavorite(id: String) =
        mutate { s -> s.copy(favorites = s.favorites.filterNot { it.id == id }) }

    fun isFavorite(address: ServerAddress): Boolean =
        store.value.favorites.any { it.address.equals(address.toString(), ignoreCase = true) }

    fun modpackInstance(versionId: String): String? = store.value.modpackInstances[versionId]

    fun setCompactList(compact: Boolean) = mutate { it.copy(compactList = compact) }

    /**
     * A null instanceId drops the mapping, and any other value adds or replaces it.
     */
    fun setModpackInstance(versionId: String, instanceId: String?) =
        mutate { s ->
            s.copy(
                modpackInstances = if (instanceId == null) s.modpackInstances - versionId
                else s.modpackInstances + (versionId to instanceId),
            )
        }
}
