package com.allavel.launcher.core.net

import java.io.IOException

/**
 * A download source delivering too slowly ([bytesPerSecond] over the last window) for what is
 * left; the transfer is quit so the mirror can continue it. An IOException like other transfer
 * failures.
 */
class SlowSourceException(
    val url: String,
    val bytesPerSecond: Long,
) : IOException("$url is too slow ($bytesPerSecond B/s)")
