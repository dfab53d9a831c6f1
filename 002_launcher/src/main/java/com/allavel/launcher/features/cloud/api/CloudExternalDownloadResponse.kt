package com.allavel.launcher.features.cloud.api

import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

import java.io.OutputStream

internal fun CloudExternalDownloadResponse(
    out: OutputStream,
    maxBytes: Long,
    onProgress: (Long, Long) -> Unit,
): suspend (HttpResponse) -> Long = { response ->
    if (!response.status.isSuccess()) {
        // Reads at most 64 KiB of the error body, and writes nothing to out before throwing.
        throw CloudClient.errorOf(response.status.value, CloudClient.readBounded(response, 64 * 1024))
    }
    CloudClient.pump(response, out, maxBytes, onProgress)
}
