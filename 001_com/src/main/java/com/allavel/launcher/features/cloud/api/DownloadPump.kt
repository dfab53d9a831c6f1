package com.allavel.launcher.features.cloud.api

import io.ktor.client.statement.HttpResponse

import java.io.OutputStream

/**
 * Status is not checked here, so an error body would be copied into out.
 */
private suspend fun downloadPump(
    response: HttpResponse,
    out: OutputStream,
    maxBytes: Long,
    onProgress: (Long, Long?) -> Unit,
): Long = CloudClient.pump(response, out, maxBytes, onProgress)
