package com.allavel.launcher.features.cloud.api

import io.ktor.client.statement.HttpResponse

import java.io.OutputStream

/**
 * Streams the body through pump without checking the status first, unlike the external variant.
 */
internal fun CloudDownloadPump(
    out: OutputStream,
    maxBytes: Long,
    onProgress: (Long, Long) -> Unit,
): suspend (HttpResponse) -> Long = { response ->
    CloudClient.pump(response, out, maxBytes, onProgress)
}
