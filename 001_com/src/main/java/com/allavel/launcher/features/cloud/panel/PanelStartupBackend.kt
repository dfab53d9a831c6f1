/*
 * Maps the panel's startup endpoint onto the StartupBackend contract. get reads one JSON response,
 * taking variables from its list and the command and image from its meta object. update writes
 * each environment entry with its own PUT request. Image, command, egg and Java changes throw
 * UnsupportedOperationException without contacting the panel.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.cloud.api.Startup
import com.allavel.launcher.features.cloud.api.StartupBackend
import com.allavel.launcher.features.cloud.api.StartupVariable
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** [StartupBackend] backed by the panel API. */
class PanelStartupBackend(private val panel: PanelApi) : StartupBackend {

    override suspend fun get(id: String): Startup {
        val raw = panel.getJson(panel.server(id, "startup"))
        val meta = (raw as? JsonObject)?.obj("meta")
        // Entries without env_variable are dropped. A value falls back from server_value to
        // default_value to an empty string. Sorting by key gives a stable order.
        val variables = PanelJson.list(raw).mapNotNull { v ->
            StartupVariable(
                key = v.string("env_variable") ?: return@mapNotNull null,
                value = v.string("server_value") ?: v.string("default_value") ?: "",
            )
        }.sortedBy { it.key }

        // Non-primitive entries in docker_images are skipped, and a missing meta yields an empty
        // map. When docker_image is absent, the image falls back to the first value in map order.
        val images = meta?.obj("docker_images")
            ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }?.toMap().orEmpty()

        // canEditCommand is false, which matches update rejecting any command.
        return Startup(
            command = meta?.string("startup_command")
                ?: meta?.string("raw_startup_command") ?: "",
            image = meta?.string("docker_image")
                ?: images.values.firstOrNull() ?: "",
            variables = variables,
            eggId = null,
            eggName = null,
            images = images,
            canEditCommand = false,
            freeTier = false,
        )
    }

    override suspend fun update(id: String, environment: Map<String, String>?, image: String?, command: String?) {
        // Both checks run before any variable is sent, so a call that also passes an image or
        // command changes nothing.
        if (image != null) throw UnsupportedOperationException("Changing the Docker image is not available through the panel")
        if (command != null) throw UnsupportedOperationException("Changing the startup command is not available through the panel")
        // A null or empty map sends no request. Entries go out one at a time, so those sent before
        // a failing request are already applied.
        environment?.forEach { (key, value) ->
            panel.send(HttpMethod.Put, panel.server(id, "startup", "variable"), buildJsonObject {
                put("key", key); put("value", value)
            })
        }
    }

    override suspend fun eggs(): List<Egg> = throw UnsupportedOperationException("Egg listing is not available through the panel")
    override suspend fun switchEgg(id: String, eggId: Int, wipe: Boolean): String =
        throw UnsupportedOperationException("Switching eggs is not available through the panel")
    override suspend fun switchJava(serverUuid: String, javaVersion: Int, restart: Boolean): String =
        throw UnsupportedOperationException("Switching Java is not available through the panel")
}
