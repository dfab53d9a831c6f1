package com.allavel.launcher.features.hosting.tunnel

import java.io.IOException

/**
 * The relay answered with a protocol `error`. [code] carries the
 * machine-readable error code (e.g. `unknown_conn`), so callers can compare it
 * without parsing the message.
 */
class TunnelRelayException(
    val code: String,
    override val message: String,
) : IOException("relay error $code: $message")
