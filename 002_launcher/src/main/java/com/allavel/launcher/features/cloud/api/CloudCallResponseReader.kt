package com.allavel.launcher.features.cloud.api

import io.ktor.client.statement.HttpResponse

/**
 * Reads a response into an [Answer] (bounded body).
 */
internal fun CloudCallResponseReader(call: CloudClient.Call):
    suspend (HttpResponse) -> CloudClient.Answer = { response ->
    CloudClient.Answer(
        status = response.status.value,
        text = CloudClient.readBounded(response, call.maxBody),
        contentType = response.headers["Content-Type"],
    )
}
