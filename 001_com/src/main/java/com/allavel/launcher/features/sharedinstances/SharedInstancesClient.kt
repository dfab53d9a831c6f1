package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SharedInstancesClient(
    private val http: HttpClient,
    private val downloader: Downloader = Downloader(http, parallelism = 1),
    // Resolved on every call.
    private val baseUrl: () -> String,
) {
    /**
     * An empty path addresses the collection itself, as create uses; a changed base URL applies
     * from the next request on.
     */
    private fun url(path: String) = "${baseUrl()}/v1/shared-instances$path"

    // Rejects anything that is not a valid share code before it goes into a URL.
    private fun c(code: String): String = code.also {
        require(CODE.matches(it)) { "Not a share code: $it" }
    }

    suspend fun create(token: String, name: String, icon: String?, access: String, friends: List<String>?, allFriends: Boolean): SharedSummary {
        val response = http.post(url("")) {
            AllavelHttp.json(this, token, buildJsonObject {
                put("name", name)
                if (icon != null) put("icon", icon)
                put("access", access)
                accessFriends(access, friends, allFriends)
            })
        }
        // The status is checked before the body is decoded.
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(response.bodyAsText())
    }

    suspend fun summary(token: String?, code: String): SharedSummary {
        val response = http.get(url("/${c(code)}")) {
            // Without a token the request is sent with no Authorization header.
            if (token != null) bearerAuth(token)
        }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(response.bodyAsText())
    }

    companion object {
        /**
         * Only 8 to 16 ASCII letters or digits pass, so a valid code can never carry a slash,
         * query or percent sign into the request path.
         */
        private val CODE = Regex("^[A-Za-z0-9]{8,16}$")
        private val HEX64 = Regex("^[0-9a-f]{64}$")
    }
}
