package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.allavel.launcher.features.telemetry.UsageCounter

/**
 * In-memory navigation state over a single back stack, one root destination per section, plus a
 * runtime set of sections injected after construction. The static feature set is fixed at
 * construction; runtime sections are added via [setRuntimeSections]. The stack starts on the
 * first registered section.
 */
@Stable
class Navigator(private val registered: List<Feature>) {
    init {
        // The stack opens on the first registered feature, so an empty list would leave no
        // starting destination.
        require(registered.isNotEmpty()) { "No features registered" }
    }

    /**
     * The stack is never empty: pop stops at one entry and selectSection adds right after
     * clearing, so stack.last() cannot throw.
     */
    private val stack = mutableStateListOf<Destination>(SectionRoot(registered.first()))

    /** Sections added after construction. Disjoint from [registered]. */
    private val runtime = mutableStateListOf<Feature>()

    /** The full drawer/rail set: static features plus runtime sections, special-first / by label. */
    val features: List<Feature>
        get() = if (runtime.isEmpty()) registered else (registered + runtime).sortedWith(
            compareBy({ !it.special }, { it.label }),
        )

    /**
     * Replace the runtime sections. Runtime features whose id collides with a registered (or
     * already-listed) section are dropped, so the static registry stays the source of truth.
     */
    fun setRuntimeSections(sections: List<Feature>) {
        val ids = registered.mapTo(mutableSetOf()) { it.id }
        // distinctBy keeps the first entry for each repeated id.
        val next = sections.filter { it.id !in ids }.distinctBy { it.id }
        // Skipping equal lists avoids writing to the state list, which would notify its readers.
        if (next != runtime.toList()) {
            runtime.clear()
            runtime.addAll(next)
        }
    }

    val current: Destination get() = stack.last()
    val currentFeatureId: String get() = current.featureId
    val canGoBack: Boolean get() = stack.size > 1

    fun feature(id: String): Feature? = features.firstOrNull { it.id == id }

    /** Switch top-level section: collapse the stack to that section's root. */
    fun selectSection(id: String) {
        // Unknown ids are ignored and not counted.
        val feature = feature(id) ?: return
        UsageCounter.count(id)
        // Section changes bypass the guard entirely.
        popGuard = null
        stack.clear()
        stack.add(SectionRoot(feature))
    }

    fun push(destination: Destination) {
        if (current.key == destination.key) return // already on top
        stack.add(destination)
    }

    /**
     * Optional guard consulted before popping; returning false blocks the pop. Cleared after a
     * successful pop or a section change.
     */
    var popGuard: (() -> Boolean)? = null

    /** Pop one level. Returns true if it popped, false at section root or when the guard blocks. */
    fun pop(): Boolean {
        if (stack.size <= 1) return false
        val guard = popGuard
        if (guard != null && !guard()) return false
        // The guard is cleared only after it allowed the pop.
        popGuard = null
        stack.removeAt(stack.lastIndex)
        return true
    }
}
