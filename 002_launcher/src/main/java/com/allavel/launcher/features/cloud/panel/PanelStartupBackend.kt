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

/**
 * The panel-session [StartupBackend]. Only the startup variables can be read
 * and changed; the image, the command, eggs and Java are refused.
 */
class PanelStartupBackend(
    private val panel: PanelApi,
) : StartupBackend {

    override suspend fun get(id: String): Startup {
        val payload = panel.getJson(panel.server(id, "startup"))
        val meta = (payload as? JsonObject)?.obj("meta")
        // Entries without env_variable are dropped. A value falls back from server_value to
        // default_value to empty. A list entry that isn't an object throws here.
        val variables = PanelJson.list(payload)
            .mapNotNull { element ->
                element as JsonObject
                val key = element.string("env_variable") ?: return@mapNotNull null
                StartupVariable(
                    key,
                    element.string("server_value")
                        ?: element.string("default_value") ?: "",
                )
            }
            .sortedBy { it.key }
        // Maps label to image. Entries whose value isn't a primitive are skipped.
        val images = meta?.obj("docker_images")?.entries
            ?.mapNotNull { (label, value) ->
                (value as? JsonPrimitive)?.content?.let { label to it }
            }?.toMap().orEmpty()

        // The image falls back to the first listed image, then to empty, when meta names none.
        return Startup(
            meta?.string("startup_command")
                ?: meta?.string("raw_startup_command").orEmpty(),
            meta?.string("docker_image")
                ?: images.values.firstOrNull().orEmpty(),
            variables,
            null,
            null,
            images,
            false,
            false,
        )
    }

    override suspend fun update(
        id: String,
        environment: Map<String, String>?,
        image: String?,
        command: String?,
    ) {
        // Both checks run before any request, so a call that also carries an image or command
        // changes no variables.
        if (image != null) {
            throw UnsupportedOperationException("Changing the Docker image is not available through the panel")
        }
        if (command != null) {
            throw UnsupportedOperationException("Changing the startup command is not available through the panel")
        }
        // One PUT per variable, in map order. If a send throws, variables already sent stay
        // changed. A null or empty map sends nothing.
        environment?.forEach { (key, value) ->
            panel.send(
                HttpMethod.Put,
                panel.server(id, "startup", "variable"),
                buildJsonObject {
                    put("key", key)
                    put("value", value)
                },
            )
        }
    }

    override suspend fun eggs(): List<Egg> = throw UnsupportedOperationException(
        "Egg listing is not available through the panel",
    )

    override suspend fun switchEgg(
        id: String,
        eggId: Int,
        wipe: Boolean,
    ): String = throw UnsupportedOperationException(
        "Switching eggs is not available through the panel",
    )

    override suspend fun switchJava(
        serverUuid: String,
        javaVersion: Int,
        restart: Boolean,
    ): String = throw UnsupportedOperationException(
        "Switching Java is not available through the panel",
    )
}
