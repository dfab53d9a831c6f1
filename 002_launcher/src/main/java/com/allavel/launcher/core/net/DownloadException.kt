/*
 * An IOException that records a URL alongside its message and optional cause.
 */
package com.allavel.launcher.core.net

import java.io.IOException

class DownloadException(
    val url: String,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
