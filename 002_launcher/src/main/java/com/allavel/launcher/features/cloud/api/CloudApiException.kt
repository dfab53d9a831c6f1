package com.allavel.launcher.features.cloud.api

import java.io.IOException

/**
 * A Cloud API answer outside 2xx: the HTTP [status], the service's error [code]
 * and its [serverMessage]; [suggestions] as sent in the body, if any.
 */
open class CloudApiException(
    val status: Int,
    val code: String,
    val serverMessage: String,
    val suggestions: List<String> = emptyList(),
) : IOException(serverMessage)
