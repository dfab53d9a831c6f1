package com.allavel.launcher.features.hosting.tunnel

/**
 * Configuração de uma sessão de túnel. Imutável.
 */
data class TunnelConfig(
    val relay: String,
    val localHost: String,
    val localPort: Int,
    val name: String,
    val tls: Boolean,
    val requestedName: String? = null,
    val connectIp: String? = null,
    val pins: List<String>? = null,
)
