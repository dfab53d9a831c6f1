package com.allavel.launcher.game.launch

/**
 * Processus de jeu encore vivant, avec son identité et de quoi le fermer de force.
 */
data class LingeringGame(
    val instanceId: String,
    val instanceName: String,
    val pid: Long,
    val kind: Kind,
    val forceClose: () -> Unit,
) {
    enum class Kind {
        BACKGROUND,

        BLOCKS_LAUNCH,
    }
}
