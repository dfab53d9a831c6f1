package com.allavel.launcher.game.launch

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The loopback bridge a launch relies on, held open for the game session and closed once
 * through [close].
 */
class LaunchBridge(
    /** JVM arguments the launch adds for the bridge. */
    val jvmArgs: List<String>,
    /** Environment variables the launch adds for the bridge. */
    val environment: Map<String, String>,
    /** The loopback port the bridge listens on. */
    val port: Int,
    private val onClose: () -> Unit,
) {
    /**
     * Starts false. Only the call that flips it to true runs onClose, even when exit paths race.
     */
    private val closed = AtomicBoolean()

    /** Idempotent; safe to call from any exit path. */
    fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }
}
