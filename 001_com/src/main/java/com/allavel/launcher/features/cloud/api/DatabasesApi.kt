/*
 * Maps a server's database calls onto CloudClient: each builds its path with ServersApi.path under
 * the server id, and list and create turn JSON answers into Database values through the shared
 * parse.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.text.Regex

/**
 * Server databases: list, create and delete. [create] rejects names not
 * matching [NAME]; an answer without a `database` object throws
 * [CloudApiException].
 */
class DatabasesApi(private val client: CloudClient) : DatabasesBackend {

    override suspend fun list(id: String): DatabaseList {
        val o = client.get(ServersApi.path(id, "databases"))
        val dbs = objects(o.array("databases")).map(::parse)
        // A missing limit gives 0, and is_free_tier is true only when the field is present and
        // true.
        return DatabaseList(dbs, o.int("limit") ?: 0, o.bool("is_free_tier") == true)
    }

    override suspend fun create(id: String, name: String): Database {
        // The name is checked before any request, so a 17-character or hyphenated name never
        // reaches the server.
        require(NAME.matches(name)) { "Bad database name" }
        val o = client.post(
            ServersApi.path(id, "databases"),
            buildJsonObject { put("name", name) },
        )
        return parse(o.obj("database") ?: throw CloudApiException(200, "E_BAD_JSON", "No database in answer"))
    }

    override suspend fun delete(id: String, dbId: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "databases", dbId))
    }

    /**
     * Missing fields fall back: id to uuid and then to an empty string, port to 3306, while
     * password and jdbcUrl stay null.
     */
    private fun parse(d: JsonObject) = Database(
        id = d.string("id") ?: d.string("uuid").orEmpty(),
        name = d.string("name").orEmpty(),
        username = d.string("username").orEmpty(),
        host = d.string("host").orEmpty(),
        port = d.int("port") ?: 3306,
        password = d.string("password"),
        jdbcUrl = d.string("jdbc_url"),
    )

    companion object {
        // Allowed database names: letters, digits and underscore, 1 to 16 characters.
        val NAME = Regex("^[A-Za-z0-9_]{1,16}$")
    }
}
