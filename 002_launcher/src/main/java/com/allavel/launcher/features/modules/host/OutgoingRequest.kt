package com.allavel.launcher.features.modules.host

import java.net.URI

/**
 * A request crossing the membrane: the URL, method, headers and optional body.
 */
data class OutgoingRequest(
    val url: URI,
    val method: String,
    val headers: List<Pair<String, String>>,
    val body: ByteArray?,
)
