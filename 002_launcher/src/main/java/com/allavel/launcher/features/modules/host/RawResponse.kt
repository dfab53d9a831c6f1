package com.allavel.launcher.features.modules.host

/** What comes back from the transport: status, headers and the (capped) body. */
data class RawResponse(
    val status: Int,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
)
