package com.allavel.launcher.core.net

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

import java.io.IOException
import java.net.URI

/** Un paso manual: redirección o cuerpo. */
private suspend fun ImageCache.fetchBoundedStep(
    response: HttpResponse,
    hop: URI,
): Pair<ByteArray?, URI?> =
    if (response.status.value in ImageCache.REDIRECT_STATUSES) {
        // A redirect with no Location cannot be followed, so it fails instead of returning an
        // empty step.
        val next = response.headers[HttpHeaders.Location]
            ?: throw IOException("Redirect without Location")
        Pair(null, hop.resolve(next))
    } else {
        Pair(readBody(response), null)
    }
