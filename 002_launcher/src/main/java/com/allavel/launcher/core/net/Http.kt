package com.allavel.launcher.core.net

import com.allavel.launcher.core.AppInfo
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

/** Builds the app's shared Ktor HTTP client. */
object Http {
    fun createClient(): HttpClient =
        HttpClient(OkHttp) {
            // Non-2xx responses are returned rather than thrown, so callers must check the status
            // themselves.
            expectSuccess = false
            followRedirects = true
            install(UserAgent) { agent = AppInfo.userAgent }
            install(ContentNegotiation) { json(launcherJson) }
            install(HttpTimeout) {
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 60_000
                // The 120 s cap covers the whole call, body included; 60 s is the longest allowed
                // gap between packets.
                requestTimeoutMillis = 120_000
            }
        }
}
