package com.allavel.launcher.features.hosting.tunnel

/**
 * Policy- and accounting-shaped access to tunnel connections: the seam for *who* may connect and
 * the seam where usage is measured, via [closed]'s byte counts.
 *
 * **Defaults are pass-through:** [closed] does nothing and [hasRules] is false.
 */
interface ConnectionObserver {

    /** May this remote address connect right now? */
    fun admit(remoteAddr: String?): Boolean

    /** The connection ended; these are its totals. */
    fun closed(remoteAddr: String?, millis: Long, bytesFromPlayer: Long, bytesToPlayer: Long) {}

    /** Whether this observer has any rules; false by default. */
    val hasRules: Boolean get() = false
}
