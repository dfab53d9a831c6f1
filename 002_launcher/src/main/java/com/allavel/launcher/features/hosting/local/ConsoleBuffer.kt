package com.allavel.launcher.features.hosting.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bounded, append-only ring of recent console lines.
 *
 * Mutation is synchronized on this instance; observers watch the cheap
 * [revision] counter and take a `lines()` snapshot when they need one.
 */
class ConsoleBuffer(private val capacity: Int = 5000) {

    private val items = ArrayDeque<ConsoleLine>()
    private val _revision = MutableStateFlow(0L)

    /** Bumps on every append/clear; subscribers snapshot [lines] on demand. */
    val revision: StateFlow<Long> = _revision.asStateFlow()

    @Synchronized
    fun append(line: ConsoleLine) {
        items.addLast(line)
        // Evicts oldest first so size never exceeds capacity; with capacity 0 no line is kept.
        while (items.size > capacity) items.removeFirst()
        // Bumped under the lock so concurrent appends never lose a count, even if this line was
        // just evicted.
        _revision.value = _revision.value + 1
    }

    /** Snapshot copy, oldest first. */
    @Synchronized
    fun lines(): List<ConsoleLine> = items.toList()

    @Synchronized
    fun clear() {
        items.clear()
        _revision.value = _revision.value + 1
    }
}
