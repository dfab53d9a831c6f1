package com.allavel.launcher.core.net

import com.allavel.launcher.core.AppInfo
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

object Http {

    /**
     * Creates a client on the OkHttp engine that follows redirects, sends the launcher's
     * User-Agent on every request and decodes JSON with [launcherJson].
     *
     * Timeouts are explicitly bounded: a short connect timeout, with more generous socket
     * (read/write idle) and overall request budgets.
     */
    fun createClient(): HttpClient = HttpClient(OkHttp) {
        // Non-2xx responses are returned instead of thrown, so callers such as ReadRetry can
        // inspect the status.
        expectSuccess = false
        followRedirects = true
        install(UserAgent) { agent = AppInfo.userAgent }
        install(ContentNegotiation) { json(launcherJson) }
        install(HttpTimeout) {
            // The request timeout bounds the whole call. The socket timeout bounds each idle gap
            // between reads or writes.
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
            requestTimeoutMillis = 120_000
        }
    }
}
