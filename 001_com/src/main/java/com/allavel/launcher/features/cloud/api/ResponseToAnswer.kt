package com.allavel.launcher.features.cloud.api

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

private suspend fun responseToAnswer(
    call: CloudClient.Call,
    response: HttpResponse,
): CloudClient.Answer {
    val code = response.status.value
    // The body is read for every status code, bounded by call.maxBody.
    val payload = CloudClient.readBounded(response, call.maxBody)
    return CloudClient.Answer(
        code = code,
        body = payload,
        contentType = response.headers[HttpHeaders.ContentType],
    )
}
