package com.allavel.launcher.features.hosting.tunnel

/**
 * Mensagens trocadas com o relay. [type] distingue o payload útil; os
 * demais campos são opcionais.
 */
data class TunnelMessage(
    val type: String,
    val version: Int = 0,
    val token: String? = null,
    val localName: String? = null,
    val tunnelId: String? = null,
    val publicHost: String? = null,
    val publicPort: Int = 0,
    val maxIps: Int = 0,
    val heartbeatInterval: Int = 0,
    val name: String? = null,
    val publicName: String? = null,
    val nameStatus: String? = null,
    val namePort: Int = 0,
    val connId: String? = null,
    val remoteAddr: String? = null,
    val ts: Long = 0,
    val code: String? = null,
    val message: String? = null,
)
