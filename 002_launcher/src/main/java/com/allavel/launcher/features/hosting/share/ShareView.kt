package com.allavel.launcher.features.hosting.share

import com.allavel.launcher.i18n.UiText

/** Um servidor para a UI: o `SharedServer` + estado transitório. */
data class ShareView(
    val share: SharedServer,
    val status: ShareStatus,
    val address: String?,
    val bedrockPort: Int? = null,
    val message: UiText? = null,
    // Telemetria monitorada ao vivo.
    val players: Int = 0,
    val maxPlayers: Int = 0,
    val trafficBytes: Long? = null,
    val connections: Int = 0,
    /** Corre em background, não no agente. */
    val viaBackground: Boolean = false,
)
