package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

class SharedInstancesClient {

    /**
     * expectSuccess is off so non-2xx replies do not throw; statuses are checked by hand, which
     * lets a 304 through.
     */
    private val http: HttpClient = HttpClient(Android) { expectSuccess = false }

    suspend fun versions(token: String, code: String): List<SharedVersionSummary> {
        val res = http.get(url("/${requireShareCode(code)}/versions")) { bearerAuth(token) }
        AllavelHttp.ok(res)
        return launcherJson.decodeFromString<SharedVersions>(res.bodyAsText()).items
    }

    /** null si le serveur répond 304 (version de `knownVersion` toujours valide). */
    suspend fun latest(token: String, code: String, knownVersion: Int? = null): SharedVersion? {
        val res = http.get(url("/${requireShareCode(code)}/versions/latest")) {
            bearerAuth(token)
            // The entity tag is the quoted version, e.g. knownVersion 7 sends If-None-Match: "v7".
            knownVersion?.let { header(HttpHeaders.IfNoneMatch, "\"v$it\"") }
        }
        // Handled before the generic status check so an unchanged version yields null.
        if (res.status.value == 304) return null
        AllavelHttp.ok(res)
        // A JSON null body also yields null.
        return launcherJson.decodeFromString<SharedVersion?>(res.bodyAsText())
    }

}
