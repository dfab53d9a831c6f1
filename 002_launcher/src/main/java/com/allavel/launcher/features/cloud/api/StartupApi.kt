package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Startup : variables, image, commande + les eggs pour le switch.
 */
class StartupApi(private val client: CloudClient) : StartupBackend {

    override suspend fun get(id: String): Startup {
        val d = client.get(ServersApi.path(id, "startup"))
        // A missing environment object reads as empty. Non-string values are dropped and the rest
        // are sorted by key, so the order is stable.
        val env = obj(d, "environment") ?: buildJsonObject { }
        val egg = obj(d, "egg")
        // A missing command or image becomes an empty string, and missing flags read as false.
        return Startup(
            command = string(d, "startup").orEmpty(),
            image = string(d, "image").orEmpty(),
            environment = env.entries.mapNotNull { (k, v) ->
                str(v)?.let { StartupVariable(k, it) }
            }.sortedBy { it.key },
            eggId = egg?.let { int(it, "id") },
            eggName = egg?.let { string(it, "name") },
            dockerImages = (egg?.let { obj(it, "docker_images") } ?: buildJsonObject { })
                .entries.mapNotNull { (k, v) -> str(v)?.let { k to it } }.toMap(),
            canEditStartupCommand = bool(d, "can_edit_startup_command") == true,
            isFreeTier = bool(d, "is_free_tier") == true,
        )
    }

    override suspend fun update(
        id: String, environment: Map<String, String>?,
        image: String?, command: String?,
    ) {
        client.send(
            HttpMethod.Patch, ServersApi.path(id, "startup"),
            body = buildJsonObject {
                // A null field is left out of the patch body entirely. An empty map still sends an
                // empty environment object.
                environment?.let { env -> putJsonObject("environment") { env.forEach { (k, v) -> put(k, v) } } }
                // Image and command are cut to 255 and 1000 characters without any error.
                image?.let { put("image", it.take(255)) }
                command?.let { put("startup", it.take(1000)) }
            },
        )
    }

    override suspend fun eggs(): List<Egg> {
        val d = client.get(apiPath("v1", "eggs"))
        // Eggs without an integer id are skipped. A variable with no editable flag counts as
        // editable.
        return objects(array(d, "eggs")).mapNotNull { e ->
            val eid = int(e, "id") ?: return@mapNotNull null
            Egg(
                id = eid,
                name = string(e, "name").orEmpty(),
                category = string(e, "category"),
                variables = objects(array(e, "variables")).map { v ->
                    EggVariable(
                        name = string(v, "name").orEmpty(),
                        envVariable = string(v, "env_variable").orEmpty(),
                        description = string(v, "description"),
                        editable = bool(v, "editable") != false,
                        rules = string(v, "rules"),
                    )
                },
                slug = string(e, "slug"),
            )
        }
    }

    override suspend fun switchEgg(id: String, eggId: Int, wipe: Boolean): String {
        return client.postMessage(
            ServersApi.path(id, "switch-egg"),
            buildJsonObject { put("egg_id", eggId); put("wipe_data", wipe) },
            120_000,
        )
    }

    // Switch de version Java — API v6.
    override suspend fun switchJava(
        serverUuid: String, javaVersion: Int, restart: Boolean,
    ): String {
        // A version outside 8..30 throws IllegalArgumentException before any request is sent.
        require(javaVersion in 8..30)
        return client.postMessage(
            apiPath("v6", "servers", serverUuid, "switch-java"),
            buildJsonObject {
                put("targetJavaVersion", javaVersion)
                put("autoRestart", restart)
            },
            120_000,
        )
    }
}
