package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client de l'API « instances partagées ».
 */
class SharedInstancesClient(private val http: HttpClient) {

    /**
     * Publie une nouvelle version de l'instance [code].
     * [changelog] n'est envoyé que s'il n'est pas vide.
     * [channel] = "beta" pour une version beta ; défaut "stable".
     */
    suspend fun publish(
        token: String,
        code: String,
        manifest: SharedManifest,
        changelog: String,
        channel: String = "stable",
    ): SharedVersionSummary {
        val response = http.post(url("/${c(code)}/versions")) {
            AllavelHttp.json(
                this,
                token,
                buildJsonObject {
                    // A whitespace-only changelog counts as blank, so the field is omitted;
                    // otherwise it is sent trimmed.
                    if (changelog.isNotBlank()) put("changelog", changelog.trim())
                    put("manifest", manifest.encodeManifest())
                    // Le canal n'est transmis que pour une version beta.
                    if (channel == "beta") put("channel", "beta")
                },
            )
            // This timeout applies only to publishing; the version lookup keeps the client's
            // default.
            timeout { publishTimeout() }
        }
        return AllavelHttp.decode<SharedVersionSummary>(response)
    }

    /** Récupère une version par son numéro. */
    suspend fun version(token: String, code: String, version: Int): SharedVersion {
        // The code passes through c() before entering the path, while the Int version number is
        // inserted as is.
        val response = http.get(url("/${c(code)}/versions/$version")) {
            bearerAuth(token)
        }
        return AllavelHttp.decode<SharedVersion>(response)
    }
}
