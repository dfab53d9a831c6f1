package com.allavel.launcher.features.testlab.bisect

import kotlin.math.ceil
import kotlin.math.log2

/**
 * The delta-debugging halving engine.
 *
 * Protocol: the engine only asks [test] "does this unit subset reproduce the crash?" and
 * rules in/out per verdict:
 *  - the whole pack must fail (else not reproduced);
 *  - the empty subset must pass (else not mod-related);
 *  - halving isolates a small set containing ≥1 culprit;
 *  - pair search inside it finds the exact essential units;
 *  - a final cross-check of the remaining units verifies the result.
 *
 * Every verdict is cached per subset. Timeouts are recorded and surface in the Found result.
 */
class BisectEngine(
    private val graph: ModGraph,
    private val test: suspend (Set<String>) -> Verdict,
    private val onProgress: (BisectProgress) -> Unit = {},
) {
    // Keyed by set contents, so a subset built again in a different order still hits the cache.
    private val cache = HashMap<Set<String>, Verdict>()
    private var steps = 0
    private var sawTimeouts = false
    private var phase = BisectPhase.REPRODUCE
    private var remainingGuess = 0

    /** True when [units] reproduces. Each subset is tested at most once. */
    private suspend fun fails(units: Set<String>): Boolean {
        val cached = cache[units]
        if (cached != null) return cached.failed
        steps++
        onProgress(BisectProgress(steps, steps + remainingGuess, remainingGuess, units, phase))
        val v = test(units)
        if (v.timedOut) sawTimeouts = true
        cache[units] = v
        return v.failed
    }

    suspend fun run(): BisectResult {
        val all = graph.units
        remainingGuess = estimate(all.size) - 1
        phase = BisectPhase.REPRODUCE
        if (!fails(all.toSet())) return BisectResult.NotReproduced(steps)

        phase = BisectPhase.NO_MODS
        remainingGuess = estimate(all.size) - 2
        // An empty pack has already failed as the empty subset, so it is reported as not
        // mod-related without another test.
        if (all.isNotEmpty() && fails(emptySet())) return BisectResult.NotModRelated(steps)
        if (all.isEmpty()) return BisectResult.NotModRelated(steps)

        phase = BisectPhase.HALVING
        var c = all
        var culprits: List<String>? = null
        while (c.size > 1) {
            remainingGuess = halvings(c.size) + 1
            val a = c.subList(0, c.size / 2)
            val b = c.subList(c.size / 2, c.size)
            when {
                fails(a.toSet()) -> c = a
                fails(b.toSet()) -> c = b
                else -> {
                    phase = BisectPhase.PAIR_SEARCH
                    // Neither half reproduces alone: the crash needs units from both.
                    // Pair-search A against B, then B against the essential A.
                    val x = narrow(a, b.toSet())
                    // B is narrowed against the essential A units in x, not all of A, so y holds
                    // only the B units needed alongside x.
                    val y = narrow(b, x.toSet())
                    culprits = x + y
                    break
                }
            }
        }
        // Null means halving narrowed down to a single unit without needing pair search.
        val found = culprits ?: c

        phase = BisectPhase.VERIFY
        remainingGuess = 1
        // The culprits are verified when the rest of the pack passes without them.
        val others = all.filter { it !in found }.toSet()
        // Succeeds only when the pack minus the culprits passes; then the culprits are reported as
        // verified.
        if (!fails(others)) return BisectResult.Found(found, true, sawTimeouts = sawTimeouts, steps = steps)
        // Otherwise, drop the culprits' libraries together with everything depending on them;
        // if that passes, the libraries are reported alongside the unverified culprits.
        val libraries = found.flatMapTo(LinkedHashSet<String>(), graph::libraries)
        if (libraries.isNotEmpty()) {
            val evictedWithLibs = graph.dependentsOf(libraries).toSet()
            val othersWithoutLibs = all.filter { it !in evictedWithLibs && it !in found }.toSet()
            // When evicting dependents removes nothing beyond the culprits, the set equals others,
            // which is already known to fail, so no test runs.
            if (othersWithoutLibs != others && !fails(othersWithoutLibs)) {
                return BisectResult.Found(found, false, libraries, sawTimeouts, steps)
            }
        }
        return BisectResult.Found(found, false, sawTimeouts = sawTimeouts, steps = steps)
    }

    private suspend fun narrow(candidates: List<String>, background: Set<String>): List<String> {
        var c = candidates
        while (c.size > 1) {
            remainingGuess = halvings(c.size) + 2
            val p = c.subList(0, c.size / 2)
            val q = c.subList(c.size / 2, c.size)
            // Keep whichever half still reproduces on top of the background; if neither
            // does alone, both halves are needed and c is kept whole.
            when {
                fails(background + p) -> c = p
                fails(background + q) -> c = q
                else -> return c
            }
        }
        return c
    }

    companion object {
        /**
         * Rounds up, e.g. halvings(5) = ceil(2.32) = 3 and halvings(8) = 3.
         */
        fun halvings(n: Int): Int = if (n <= 1) 0 else ceil(log2(n.toDouble())).toInt()
        /**
         * The two extra steps are reproduce and no-mods, the trailing one is verify; estimate(8) =
         * 2 + 3 + 1 = 6.
         */
        fun estimate(units: Int): Int = 2 + halvings(units) + 1
    }
}
