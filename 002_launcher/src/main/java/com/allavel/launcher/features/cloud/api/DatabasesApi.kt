package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Endpoints de **bases MySQL** d'un serveur ([ServersApi.path] idem).
 */
class DatabasesApi(private val client: CloudClient) : DatabasesBackend {

    override suspend fun list(id: String): DatabaseList {
        val json = client.get(ServersApi.path(id, "databases"))
        // A missing limit reads as 0; free tier only on an explicit true.
        return DatabaseList(
            databases = json.array("databases").objects().map(::parse),
            limit = json.int("limit") ?: 0,
            isFreeTier = json.bool("is_free_tier") == true,
        )
    }

    override suspend fun create(id: String, name: String): Database {
        // Names failing NAME throw IllegalArgumentException before any request is sent.
        require(NAME.matches(name)) { "Bad database name" }
        val json = client.post(
            ServersApi.path(id, "databases"),
            buildJsonObject { put("name", name) },
        )
        // Status 200 because the request itself succeeded; only the missing "database" object
        // makes the answer unusable.
        val db = json.obj("database") ?: throw CloudApiException(200, "E_BAD_JSON", "No database in answer")
        return parse(db)
    }

    override suspend fun delete(id: String, dbId: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "databases", dbId))
    }

    /**
     * Id falls back to "uuid"; missing strings become empty, port defaults to 3306, password and
     * jdbcUrl stay null.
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
        /** Nom de base accepté : 1 à 16 caractères alphanumériques ou `_`. */
        val NAME = Regex("^[A-Za-z0-9_]{1,16}$")
    }
}
