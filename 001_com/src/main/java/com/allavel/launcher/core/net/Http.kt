package com.allavel.launcher.core.net

import com.allavel.launcher.core.AppInfo
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.io.OutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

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

/** Shared [Json] configuration used by the launcher. */
val launcherJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true
    isLenient = true
}

/** Pretty-printed variant of [launcherJson]. */
val prettyJson: Json = Json(launcherJson) { prettyPrint = true }

/** A GET sent through [ReadRetry]. */
suspend fun HttpClient.getWithRetry(url: String, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse =
    ReadRetry.send { HttpStatement(HttpRequestBuilder().apply { url(url); block() }.apply { method = HttpMethod.Get }, this@getWithRetry).execute() }

/** GET + require-2xx + decoded body as text. */
suspend fun HttpClient.getText(url: String, block: HttpRequestBuilder.() -> Unit = {}): String =
    getWithRetry(url, block).requireSuccess().bodyAsText()

/** Throws [HttpStatusException] for any non-2xx response. */
suspend fun HttpResponse.requireSuccess(): HttpResponse {
    if (status.isSuccess()) return this
    // If the error body can't be read, the status exception is still thrown with empty text.
    throw HttpStatusException(status.value, call.request.url.toString(), runCatching { bodyAsText() }.getOrDefault(""))
}

/**
 * Best-effort fetch of a `.sha1` sidecar next to [url]. Returns null if it can't be fetched, the
 * response isn't 2xx, or its content isn't a 40-digit hex SHA-1.
 */
suspend fun HttpClient.fetchSha1Sidecar(url: String): Checksum? = runCatching {
    // Not sent through [ReadRetry]. Any thrown failure becomes null through runCatching.
    HttpStatement(HttpRequestBuilder().apply { url("$url.sha1") }.apply { method = HttpMethod.Get }, this@fetchSha1Sidecar).execute()
        .takeIf { it.status.isSuccess() }?.bodyAsText()?.trim()?.take(40)
}.getOrNull()
    ?.takeIf { hex -> hex.length == 40 && hex.all { ch -> ch.isDigit() || ch.lowercaseChar() in 'a'..'f' } }
    ?.let { hex -> Checksum.sha1(hex) }

/** GET and decode in one step: `client.getJson<Manifest>(url)`. */
suspend inline fun <reified T> HttpClient.getJson(url: String, noinline block: HttpRequestBuilder.() -> Unit = {}): T =
    launcherJson.decodeFromString(launcherJson.serializersModule.serializer(), getText(url, block))

/** Copies the channel into [out], reporting the running total to [onProgress] and failing with
 *  [tooLarge] once more than [max] bytes have arrived. Returns the number of bytes copied. */
suspend fun ByteReadChannel.copyBounded(
    out: OutputStream,
    max: Long,
    onProgress: (Long) -> Unit = {},
    tooLarge: () -> Throwable = { IOException("The body is larger than ${max} bytes") },
): Long {
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        val read = readAvailable(buffer, 0, buffer.size)
        if (read < 0) return copied                       // end of body
        if (read == 0) {
            // A zero read is "nothing buffered yet", not "done": only a closed channel means that.
            if (isClosedForRead) return copied
            continue
        }
        // Checked before writing, so [out] never receives more than [max] bytes, and a body of
        // exactly [max] bytes passes. For example, max = 100 and copied = 90 with a 20-byte read
        // throws, since 110 > 100.
        if (copied + read > max) throw tooLarge()
        out.write(buffer, 0, read)
        // Reports the total including this chunk, before [copied] catches up.
        onProgress(copied + read)
        copied += read
    }
}
