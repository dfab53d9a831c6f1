package com.allavel.launcher.features.cloud.api

import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet

import java.io.OutputStream
import java.net.URI

/**
 * Nothing is checked or sent until the returned function runs. A malformed URL or a disallowed
 * scheme or host then throws before any request.
 */
internal fun CloudExternalDownload(
    url: String,
    client: CloudClient,
    out: OutputStream,
    maxBytes: Long,
    onProgress: (Long, Long) -> Unit,
): suspend () -> Long = {
    val uri = URI(url)
    // Cleartext is allowed only to loopback (127.0.0.1/localhost), never a private LAN host.
    val loopback = uri.host == "127.0.0.1" || uri.host == "localhost"
    require(
        uri.host.isNullOrBlank().not() &&
            (uri.scheme.equals("https", ignoreCase = true) ||
                (uri.scheme.equals("http", ignoreCase = true) && loopback)),
    ) {
        "Refusing a non-https download URL"
    }
    client.http.prepareGet(url) {
        timeout {
            // One hour overall allows large files. The two-minute socket limit fails a stalled
            // transfer sooner.
            requestTimeoutMillis = 60L * 60L * 1000L
            socketTimeoutMillis = 120_000L
        }
    }.execute(CloudExternalDownloadResponse(out, maxBytes, onProgress))
}
