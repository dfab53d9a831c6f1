package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.Database
import com.allavel.launcher.features.cloud.api.DatabaseList
import com.allavel.launcher.features.cloud.api.DatabasesBackend
import com.allavel.launcher.features.cloud.api.int
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PanelDatabasesBackend(private val panel: PanelApi) : DatabasesBackend {

    override suspend fun list(id: String): DatabaseList {
        // Asks the panel to include each database's password relationship, which parse reads
        // first.
        val raw = panel.getJson(panel.server(id, "databases"), listOf("include" to "password"))
        val meta = (raw as? JsonObject)?.obj("meta")
        // The limit falls back from database_limit to limit, then to 0 when meta is absent.
        return DatabaseList(
            databases = PanelJson.list(raw, "databases").mapNotNull { it.parse() },
            limit = meta?.int("database_limit") ?: meta?.int("limit") ?: 0,
            false,
        )
    }

    override suspend fun create(id: String, name: String): Database {
        val body = buildJsonObject {
            // The name is trimmed and capped at 48 characters.
            put("database", name.trim().take(48))
            // The MySQL host wildcard, so the user may connect from any host.
            put("remote", "%")
        }
        return panel.send(HttpMethod.Post, panel.server(id, "databases"), body)?.parse()
            ?: throw CloudApiException(200, "E_BAD_JSON", "The panel sent no database")
    }

    suspend fun rotatePassword(id: String, dbId: String): Database =
        panel.send(HttpMethod.Post, panel.server(id, "databases", PanelJson.requireIdentifier(dbId), "rotate-password"))
            ?.parse() ?: throw CloudApiException(200, "E_BAD_JSON", "The panel sent no database")

    override suspend fun delete(id: String, dbId: String) {
        panel.send(HttpMethod.Delete, panel.server(id, "databases", PanelJson.requireIdentifier(dbId)))
    }

    private fun JsonElement.parse(): Database? {
        // Returning null here or on a missing id drops the entry from list.
        val obj = PanelJson.unwrap(this) ?: return null
        val identifier = obj.string("id") ?: return null
        val host = obj["host"]
        // Host may be an object or a plain string.
        val address = (host as? JsonObject)?.string("address") ?: (host as? JsonPrimitive)?.content ?: ""
        // Port comes from the host object, then the top level, else 3306.
        val port = (host as? JsonObject)?.int("port") ?: obj.int("port") ?: 3306
        val name = obj.string("name").orEmpty()
        val password = PanelJson.unwrap(obj.obj("relationships")?.obj("password"))
            ?.string("password") ?: obj.string("password")
        // No URL is built unless both address and name are present.
        val jdbcUrl = if (address.isNotBlank() && name.isNotBlank()) "jdbc:mysql://$address:$port/$name" else null
        return Database(
            id = identifier,
            name = name,
            username = obj.string("username").orEmpty(),
            host = address,
            port = port,
            password = password,
            jdbcUrl = jdbcUrl,
        )
    }
}
