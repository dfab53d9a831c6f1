package com.allavel.launcher.game.launch

/**
 * Product-facing snapshot of one lingering game process. [forceClose] is a
 * callback, so this type carries no process handles itself.
 */
data class LingeringGame(
    val instanceId: String,
    val instanceName: String,
    val pid: Long,
    val kind: Kind,
    /** Force-closes the game process. */
    val forceClose: () -> Unit,
) {
    /**
     * Both kinds carry the same fields and close callback; only the situation behind the warning
     * differs.
     */
    enum class Kind {
        /** Game still alive in the background after its window closed. */
        BACKGROUND,

        /** An older game of the same instance still running, blocking a new launch. */
        BLOCKS_LAUNCH,
    }
}
