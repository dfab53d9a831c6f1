package com.allavel.launcher.features.cloud.api

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

import java.io.OutputStream
import java.net.URI

private suspend fun externalDownloadRequest(
    url: String,
    client: CloudClient,
    out: OutputStream,
    maxBytes: Long,
    onProgress: (Long, Long?) -> Unit,
): Long {
    // Only https URLs with a host are accepted; plain http is allowed for
    // localhost only.
    val uri = URI(url)
    // Exact, case-sensitive match: "LOCALHOST" or an IPv6 loopback like "[::1]" counts as
    // non-local.
    val local = uri.host == "127.0.0.1" || uri.host == "localhost"
    if (uri.host.isNullOrBlank() ||
        !(uri.scheme.equals("https", true) ||
            (uri.scheme.equals("http", true) && local))
    ) {
        throw IllegalArgumentException("Refusing a non-https download URL")
    }
    // Sent without an Authorization header.
    val request =
        HttpRequestBuilder().apply {
            url(url)
            method = HttpMethod.Get
            timeout {
                // The whole download may run an hour (3,600,000 ms); 120 s with no socket data
                // aborts it sooner.
                requestTimeoutMillis = 60 * 60 * 1000L
                socketTimeoutMillis = 120 * 1000L
            }
        }
    // Block-form execute keeps the response open only inside the block, where the body is
    // streamed.
    return HttpStatement(request, client.http).execute { response ->
        externalDownloadResponse(response, out, maxBytes, onProgress)
    }
}
