package com.allavel.launcher.core.net

import io.ktor.client.statement.HttpResponse

/**
 * Delegates straight to readBody with no extra handling.
 */
private suspend fun ImageCache.bodyBytes(response: HttpResponse): ByteArray = readBody(response)
