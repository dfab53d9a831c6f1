package com.allavel.launcher.features.hosting.share

/** Estado da tela de partilha de servidores. */
data class ShareUiState(
    val signedIn: Boolean = false,
    val scanning: Boolean = false,
    val scanned: Boolean = false,
    val servers: List<DetectedServer> = emptyList(),
    val shares: List<ShareView> = emptyList(),
    val me: RelayMe? = null,
    val background: BackgroundView = BackgroundView(false),
    val agent: AgentRunState = AgentRunState.Stopped,
    val error: ShareError? = null,
)
