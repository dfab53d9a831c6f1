/*
 * An IOException carrying a message and an optional algorithm name.
 */
package com.allavel.launcher.core.net

import java.io.IOException

class ChecksumMismatchException(
    message: String,
    val algorithm: String? = null,
) : IOException(message)
