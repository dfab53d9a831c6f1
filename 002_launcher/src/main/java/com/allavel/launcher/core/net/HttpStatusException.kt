package com.allavel.launcher.core.net

import java.io.IOException

/** An HTTP request returned a non-2xx status. */
class HttpStatusException(
    val status: Int,
    val url: String,
    val body: String,
) : IOException("HTTP $status from $url${if (body.isNotBlank()) ": ${body.take(300)}" else ""}")
