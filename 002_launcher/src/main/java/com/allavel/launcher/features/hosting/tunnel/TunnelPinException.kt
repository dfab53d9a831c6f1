package com.allavel.launcher.features.hosting.tunnel

import java.io.IOException

/**
 * Tunnel TLS-pin failure: [got] is the presented pin, [expected] the accepted ones
 * (empty when the control plane supplied none).
 */
class TunnelPinException(
    val relay: String,
    val got: String?,
    val expected: List<String>,
) : IOException(
        if (expected.isEmpty()) {
            "node ${relay.substringBefore('.').substringBefore(':')} has no TLS pin from the control plane"
        } else {
            "TLS pin mismatch for ${relay.substringBeforeLast(':')}: got $got, expected one of ${expected.joinToString(", ")}"
        },
    )
