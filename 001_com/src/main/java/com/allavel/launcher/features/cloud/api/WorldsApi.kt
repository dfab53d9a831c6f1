/*
 * Reads and changes a server's worlds through a CloudClient, all on the server's "worlds" path.
 * list sends a GET and maps the JSON reply into Worlds and World values. Every change goes through
 * act, which POSTs a JSON body whose "action" field picks the operation. Each world name sent is
 * passed through RemotePaths.requireName first.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WorldsApi(private val client: CloudClient) {

    /** The active world, the seed, and every saved world on the server. */
    suspend fun list(id: String): Worlds {
        // The cast throws if the reply is not a JSON object.
        val payload = client.get(ServersApi.path(id, "worlds")) as JsonObject
        val active = payload.string("active_world")
        // Entries without a string "name" are dropped from the list.
        val worlds = payload.array("worlds").objects().mapNotNull { w ->
            val name = w.string("name") ?: return@mapNotNull null
            // A world counts as active if its own flag is true or its name equals "active_world".
            // Size falls back from "size_bytes" to "size".
            World(
                name = name,
                active = w.bool("active") == true || name == active,
                sizeBytes = w.long("size_bytes") ?: w.long("size"),
                modifiedAt = w.string("modified_at"),
            )
        }
        return Worlds(
            worlds = worlds,
            active = active,
            seed = payload.string("seed"),
            levelType = payload.string("level_type"),
        )
    }

    private suspend fun act(id: String, body: JsonObject) {
        // All actions share a 300_000 ms (five-minute) timeout.
        client.send(HttpMethod.Post, ServersApi.path(id, "worlds"), body, timeoutMs = 300_000)
    }

    suspend fun setActive(id: String, world: String) = act(id, buildJsonObject {
        put("action", "set_active"); put("world_name", RemotePaths.requireName(world))
    })

    suspend fun create(id: String, world: String, makeActive: Boolean) = act(id, buildJsonObject {
        put("action", "create_world"); put("world_name", RemotePaths.requireName(world))
        put("set_active", makeActive)
    })

    suspend fun delete(id: String, world: String) = act(id, buildJsonObject {
        put("action", "delete_world"); put("world_name", RemotePaths.requireName(world))
    })

    /** Resets the Nether, the End, or the Overworld. */
    suspend fun resetDimension(id: String, dimension: String) {
        // Only these exact lowercase names pass; anything else throws IllegalArgumentException
        // before any request is sent.
        require(dimension in listOf("nether", "the_end", "overworld"))
        act(id, buildJsonObject { put("action", "reset_dimension"); put("dimension", dimension) })
    }

    /** Sets the seed, trimmed to 64 characters, and optionally the level type. */
    suspend fun setSeed(id: String, seed: String, levelType: String?) = act(id, buildJsonObject {
        // Trimming happens before the cut, so a seed of 70 characters plus surrounding spaces
        // sends its first 64 characters.
        put("action", "set_seed"); put("seed", seed.trim().take(64))
        // A null level type leaves the key out rather than sending null.
        if (levelType != null) put("level_type", levelType)
    })

    /** Import a world archive from an https link. */
    suspend fun importFromUrl(id: String, url: String, world: String, makeActive: Boolean) {
        // A failed check throws IllegalArgumentException before any request is sent.
        require(url.startsWith("https://") && url.length <= 2000) { "Only https links" }
        act(id, buildJsonObject {
            put("action", "download_url"); put("url", url)
            put("world_name", RemotePaths.requireName(world)); put("set_active", makeActive)
        })
    }
}
