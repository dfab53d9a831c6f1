package com.allavel.launcher.features.controller

/**
 * Decides which WinMM slots to probe. A changed controller set probes every
 * slot; an unchanged one probes the first slots again once recheckMs has
 * passed. An empty controller set probes nothing.
 */
class WinMmScanPolicy(
    private val slotCount: Int,
    private val recheckMs: Long = 30_000,
) {
    data class Plan(val configChanged: Boolean, val slots: List<Int>)

    /**
     * Starts empty so a first call with controllers, or null, counts as a change and probes every
     * slot.
     */
    private var known: Set<Long>? = emptySet()
    private var nextCheck = 0L

    fun next(presentControllers: Set<Long>?, nowMillis: Long): Plan {
        val controllers = presentControllers
        val now = nowMillis
        val previous = known
        known = controllers
        // The empty set is still stored, so the next non-empty set counts as a change.
        if (controllers?.isEmpty() == true) return NONE
        if (controllers != previous) {
            nextCheck = now + recheckMs
            return Plan(true, (0 until slotCount).toList())
        }
        if (now < nextCheck) return NONE
        nextCheck = now + recheckMs
        // A null set means the count is unknown, so every slot is rechecked.
        val count = (controllers?.size ?: slotCount).coerceAtMost(slotCount)
        return Plan(false, (0 until count).toList())
    }

    private companion object {
        private val NONE = Plan(false, emptyList())
    }
}
