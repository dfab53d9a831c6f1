package com.allavel.launcher.features.perf

/**
 * Watches the server heap's occupancy and says when `-Xmx` should grow, and to
 * what. Nothing here reads a clock or a dispatcher, so the caller decides when to
 * feed samples and when to show the alarm. The alarm fires at most once per
 * instance.
 */
class HeapPressure(
    private val maxMb: Int,
    /** What `-Xmx` may become on this host, or null when there is no cap. */
    private val capMb: Int?,
) {
    var peakMb: Int = 0
        private set
    private var highInARow: Int = 0
    var alarmed: Boolean = false
        private set

    /** Feed one pause's post-collection heap size; returns the alarm at most once.
     *  Full collections that still leave the heap at or past [FULL_HIGH] count
     *  as a ramp on their own. */
    fun observe(event: GcEvent): HeapAlarm? {
        // This is updated before the size check, so the peak is kept even when occupancy is
        // unknown.
        peakMb = maxOf(peakMb, event.afterMb)
        if (maxMb <= 0) return null // the occupancy is unknown; say nothing rather than nudge blind
        val fill = event.afterMb.toDouble() / maxMb
        // One pause below HIGH resets the run.
        highInARow = if (fill >= HIGH) highInARow + 1 else 0
        val ramp = highInARow >= CONSECUTIVE || (event.full && fill >= FULL_HIGH)
        if (!ramp) return null
        if (alarmed) return null
        alarmed = true
        // The suggestion uses the peak of all samples, not this one.
        return HeapAlarm(event.afterMb, maxMb, suggestMb(peakMb, maxMb, capMb))
    }

    companion object {
        /** Occupancy at which [CONSECUTIVE] pauses in a row count as a ramp. */
        const val HIGH = 0.90
        /** Occupancy at which a single full collection counts as a ramp. */
        const val FULL_HIGH = 0.85
        /** Pauses in a row that have to press on the ceiling before the alarm fires. */
        const val CONSECUTIVE = 3

        /**
         * The `-Xmx` to suggest: peak used + 60 % headroom (at least 1 GB above the
         * current size), rounded up to a 512 MB step, clamped to [capMb]. Null when
         * the result is not bigger than [maxMb].
         */
        fun suggestMb(peakMb: Int, maxMb: Int, capMb: Int?): Int? {
            // Peak 4000, max 4096, cap 6144: 6400 beats 5120, steps up to 6656, and the cap brings
            // it to 6144.
            val raw = maxOf(peakMb * 16 / 10, maxMb + 1024)
            val stepped = ((raw + 511) / 512) * 512
            val capped = if (capMb != null) minOf(stepped, capMb) else stepped
            // A cap at or below the current size leaves no suggestion, though the alarm still
            // fires.
            return if (capped > maxMb) capped else null
        }
    }
}
