/*
 * Maps the server's databases endpoints on the panel to the DatabasesBackend interface. Each
 * public call builds a path with panel.server, fetches or sends JSON through PanelApi, and passes
 * the reply to the private parse, which turns one database object into a Database or null. list
 * drops entries that do not parse, while create and rotatePassword throw CloudApiException
 * instead. No state is kept between calls.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.Database
import com.allavel.launcher.features.cloud.api.DatabaseList
import com.allavel.launcher.features.cloud.api.DatabasesBackend
import com.allavel.launcher.features.cloud.api.int_
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Managed MySQL databases through the panel. */
class PanelDatabasesBackend(
    private val panel: PanelApi,
) : DatabasesBackend {

    override suspend fun list(id: String): DatabaseList {
        // Passwords are requested with the list so that parse can read them from the relationships
        // block.
        val raw = panel.getJson(panel.server(id, "databases"), listOf("include" to "password"))
        val root = raw as? JsonObject
        // Prefers meta.database_limit, then meta.limit, and falls back to 0 when the reply is not
        // an object or has neither key.
        val limit = (root?.obj("meta"))
            ?.let { it.int_("database_limit") ?: it.int_("limit") } ?: 0
        val databases = PanelJson.list(raw, "databases").mapNotNull(::parse)
        return DatabaseList(databases, limit, false)
    }

    override suspend fun create(id: String, name: String): Database {
        val body = buildJsonObject {
            // The name is trimmed and capped at 48 characters, so "  shop  " is sent as "shop".
            put("database", name.trim().take(48))
            put("remote", "%")
        }
        val raw = panel.send(HttpMethod.Post, panel.server(id, "databases"), body)
        // The request itself succeeded, so the error carries status 200 and marks the body as
        // unusable.
        return parse(raw) ?: throw CloudApiException(
            status = 200, code = "E_BAD_JSON", serverMessage = "The panel sent no database",
        )
    }

    suspend fun rotatePassword(id: String, dbId: String): Database {
        // dbId goes through requireIdentifier before it becomes a path segment.
        val path = panel.server(id, "databases", PanelJson.requireIdentifier(dbId), "rotate-password")
        val raw = panel.send(HttpMethod.Post, path)
        return parse(raw) ?: throw CloudApiException(
            status = 200, code = "E_BAD_JSON", serverMessage = "The panel sent no database",
        )
    }

    override suspend fun delete(id: String, dbId: String) {
        panel.send(HttpMethod.Delete, panel.server(id, "databases", PanelJson.requireIdentifier(dbId)))
    }

    // ── Parsing ────────────────────────────────────────────────────────────

    private fun parse(raw: JsonElement?): Database? {
        val obj = PanelJson.unwrap(raw) ?: return null
        // An object without an id yields null rather than a Database with a blank id.
        val databaseId = obj.string("id") ?: return null
        // `host` is either an object with address and port, or a plain string.
        val hostObject = obj["host"] as? JsonObject
        val host = hostObject?.string("address")
            ?: (obj["host"] as? JsonPrimitive)?.content.orEmpty()
        // The port comes from the host object first, then from a top-level port, then defaults to
        // 3306.
        val port = hostObject?.int_("port") ?: obj.int_("port") ?: 3306
        val name = obj.string("name").orEmpty()

        val passwordObject = PanelJson.unwrap(obj.obj("relationships")?.obj("password"))
        // A password in the nested relationship wins over a top-level password field.
        val password = passwordObject?.string("password") ?: obj.string("password")

        return Database(
            id = databaseId,
            name = name,
            username = obj.string("username").orEmpty(),
            host = host,
            port = port,
            password = password,
            jdbcUrl = if (host.isNotBlank() && name.isNotBlank())
                "jdbc:mysql://$host:$port/$name"
            else null,
        )
    }
}
