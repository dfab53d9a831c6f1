package com.allavel.launcher.features.cloud.api

import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

import java.io.OutputStream

private suspend fun externalDownloadResponse(
    response: HttpResponse,
    out: OutputStream,
    maxBytes: Long,
    onProgress: (Long, Long?) -> Unit,
): Long {
    // On failure nothing is written to out; at most 64 * 1024 = 65536 bytes of error text are
    // read.
    if (!response.status.isSuccess()) {
        val code = response.status.value
        val text = CloudClient.readBounded(response, 64 * 1024)
        throw CloudClient.errorOf(code, text)
    }
    return CloudClient.pump(response, out, maxBytes, onProgress)
}
