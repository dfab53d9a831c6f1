package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The Startup wing. It reuses the shared [CloudClient] for every call.
 *
 * - `startup` under the server path → the startup command, `image`, the `environment` map (sorted
 *   by name for a deterministic editor) and the `egg` sub-object (`id`, `name`, `docker_images`).
 * - `v1/eggs` → `eggs: [ { id, name, category, slug, variables: [ { name, env_variable,
 *   description, editable, rules } ] } ]`.
 * - PATCH `startup` `{ environment?, image?, startup? }`.
 * - `switch-egg` (`egg_id`, `wipe_data`) → the response message.
 * - `v6/servers/{serverUuid}/switch-java` (`targetJavaVersion`, `autoRestart`) → the response
 *   message. Java version must be in 8 until 31.
 *
 * Both switch calls carry a 120 000 ms per-call timeout.
 */
class StartupApi(private val client: CloudClient) : StartupBackend {

    override suspend fun get(id: String): Startup {
        val d = client.get(ServersApi.path(id, "startup"))
        // A missing environment yields an empty list, and entries whose value gives no string are
        // dropped.
        val env = d.obj("environment").orEmpty()
            .mapNotNull { (k, v) -> v.str()?.let { StartupVariable(k, it) } }
            .sortedBy { it.key }            // deterministic editor order
        val egg = d.obj("egg")
        return Startup(
            command = d.string("startup").orEmpty(),
            image = d.string("image").orEmpty(),
            variables = env,
            eggId = egg?.int("id"),
            eggName = egg?.string("name"),
            images = egg?.obj("docker_images").orEmpty().mapNotNull { (k, v) -> v.str()?.let { k to it } }.toMap(),
            canEditCommand = d.bool("can_edit_startup_command") ?: false,
            freeTier = d.bool("is_free_tier") ?: false,
        )
    }

    override suspend fun update(
        id: String,
        environment: Map<String, String>?,
        image: String?,
        command: String?,
    ) {
        // Only non-null arguments become keys, so a call with all three null sends an empty
        // object.
        val body = buildJsonObject {
            // A null map omits the key entirely, while an empty map still sends "environment": {}.
            environment?.let { e -> putJsonObject("environment") { e.forEach { (k, v) -> put(k, v) } } }
            // Over-long values are cut, not rejected: a 300-character image sends only its first
            // 255 characters.
            image?.let { put("image", it.take(255)) }
            // Commands longer than 1000 characters are likewise silently truncated to the first
            // 1000.
            command?.let { put("startup", it.take(1000)) }
        }
        client.send(HttpMethod.Patch, ServersApi.path(id, "startup"), body)
    }

    override suspend fun eggs(): List<Egg> {
        val d = client.get(apiPath("v1", "eggs"))
        return d.array("eggs").objects().mapNotNull { e ->
            val eid = e.int("id") ?: return@mapNotNull null
            Egg(
                id = eid,
                name = e.string("name").orEmpty(),
                category = e.string("category"),
                slug = e.string("slug"),
                variables = e.array("variables").objects().map {
                    EggVariable(
                        name = it.string("name").orEmpty(),
                        env = it.string("env_variable").orEmpty(),
                        description = it.string("description"),
                        editable = it.bool("editable") ?: true,
                        rules = it.string("rules"),
                    )
                },
            )
        }
    }

    override suspend fun switchEgg(id: String, eggId: Int, wipe: Boolean): String? {
        return client.postMessage(
            ServersApi.path(id, "switch-egg"),
            buildJsonObject {
                put("egg_id", eggId)
                put("wipe_data", wipe)
            },
            SWITCH_TIMEOUT_MS, // egg switch is a long-running install
        )
    }

    override suspend fun switchJava(
        serverUuid: String,
        javaVersion: Int,
        restart: Boolean,
    ): String? {
        // Range is checked before any request, so 31 or 7 throws IllegalArgumentException without
        // contacting the server; 30 is the highest accepted value.
        require(javaVersion in JAVA_VERSION_MIN until JAVA_VERSION_MAX_EXCLUSIVE)
        return client.postMessage(
            apiPath("v6", "servers", serverUuid, "switch-java"),
            buildJsonObject {
                put("targetJavaVersion", javaVersion)
                put("autoRestart", restart)
            },
            SWITCH_TIMEOUT_MS,
        )
    }

    companion object {
        /** Per-call timeout for the switch calls, which may run a long server install. */
        private const val SWITCH_TIMEOUT_MS = 120_000L

        /** Accepted Java versions: [JAVA_VERSION_MIN] until [JAVA_VERSION_MAX_EXCLUSIVE]. */
        private const val JAVA_VERSION_MIN = 8
        private const val JAVA_VERSION_MAX_EXCLUSIVE = 31
    }
}
