package com.allavel.launcher.features.library

/**
 * The arming delay of the launch confirmation: its start button counts only once the delay has
 * passed since the dialog's window was (re)focused, so a stray click or key press can't start
 * an instance.
 */
internal class StartArming {
    /** When the button arms, or null while disarmed. */
    @Volatile
    private var armedAt: Long? = null

    /** Starts the arming delay. */
    fun arm() {
        armedAt = System.currentTimeMillis() + ARM_DELAY_MS
    }

    /** Starts the arming delay over. */
    fun rearm() = arm()

    fun disarm() {
        armedAt = null
    }

    fun isArmed(): Boolean = armedAt?.let { System.currentTimeMillis() >= it } ?: false

    /** Milliseconds left until armed; the whole delay while disarmed. */
    fun remainingMs(): Long = armedAt?.let { (it - System.currentTimeMillis()).coerceAtLeast(0) } ?: ARM_DELAY_MS

    private companion object {
        const val ARM_DELAY_MS = 1_000L
    }
}
