package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.allavel.launcher.features.telemetry.UsageCounter

/** The shell's navigation state: a flat list of sections, one active at a time,
 *  plus a stack of screens within the active section that [pop] unwinds. */
@Stable
class Navigator(
    registered: List<Feature>,
) {
    private val registered: List<Feature> = registered

    /** The screen stack. The bottom entry is always the active section's [SectionRoot];
     *  pushed screens sit on top of it and [pop] removes the top entry. */
    private val stack: SnapshotStateList<Destination> = mutableStateListOf()

    /** Sections added at runtime, on top of the build-time ones. */
    private val runtime: SnapshotStateList<Feature> = mutableStateListOf()

    init {
        require(this.registered.isNotEmpty()) { "No features registered" }
        // The first section is opened directly rather than through selectSection, so it records no
        // usage.
        stack += SectionRoot(this.registered.first())
    }

    /** Guard for [pop]. When non-null, [pop] calls this predicate before popping the
     *  screen. If it returns false the pop is blocked — the guard is responsible for
     *  performing any side effect (e.g. showing a discard-changes dialog) before
     *  returning. Cleared automatically by [selectSection] and after a successful pop. */
    var popGuard: (() -> Boolean)? = null

    /** Replaces the runtime sections, dropping any whose id is already registered
     *  or repeated. */
    fun setRuntimeSections(sections: List<Feature>) {
        val repeatedBuildTimeIds = registered.mapTo(mutableSetOf()) { it.id }
        // Build-time ids win over runtime ones, and among repeated runtime ids distinctBy keeps
        // the first occurrence.
        val next = sections.filterNot { it.id in repeatedBuildTimeIds }.distinctBy { it.id }
        // Writing to the snapshot list only when the contents differ keeps readers from being
        // notified for identical input.
        if (next != runtime.toList()) {
            runtime.clear()
            runtime += next
        }
    }

    /** Build-time sections as registered; once runtime sections exist, both together
     *  sorted MAIN → FOOTER, then by declared order. */
    val features: List<Feature>
        get() =
            if (runtime.isEmpty()) {
                registered
            } else {
                (registered + runtime).sortedWith(
                    compareBy<Feature> { it.placement != NavPlacement.MAIN }.thenBy { it.order },
                )
            }

    /**
     * The stack is never empty: init seeds it, selectSection refills it after clearing, and pop
     * stops at one entry.
     */
    val current: Destination get() = stack.last()
    val currentFeatureId: String get() = current.featureId
    val canGoBack: Boolean get() = stack.size > 1

    fun feature(id: String): Feature? = features.find { it.id == id }

    /** Switch to a section, wiping the whole stack to just its [SectionRoot].
     *  Records the section's usage. */
    fun selectSection(id: String) {
        // An unknown id leaves the stack and the guard untouched.
        val f = feature(id) ?: return
        UsageCounter.count(id)
        popGuard = null
        stack.clear()
        stack += SectionRoot(f)
    }

    /** Push a navigable screen; a no-op if [destination] is already the current screen. */
    fun push(destination: Destination) {
        if (current.key == destination.key) return
        stack += destination
    }

    /** Pop one screen. Returns false if already at a section root. [popGuard] is
     *  consulted first; if the guard returns false the pop is blocked. */
    fun pop(): Boolean {
        if (stack.size <= 1) return false
        // The guard is cleared only once it allows the pop. A blocked pop keeps it for the next
        // attempt.
        val guard = popGuard
        if (guard != null && !guard()) return false
        popGuard = null
        stack.removeAt(stack.lastIndex)
        return true
    }
}
