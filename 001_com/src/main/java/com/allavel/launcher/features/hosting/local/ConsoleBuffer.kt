package com.allavel.launcher.features.hosting.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bounded, observable store of the session console.
 *
 * The deque is mutated under the monitor and read as a copied snapshot, so a reader
 * never iterates while content appends — the value copy in [lines] is the render
 * boundary, there is no shared iterator. Memory is bounded: the oldest line is
 * evicted past [capacity]. [revision] is bumped on every append and clear.
 */
internal class ConsoleBuffer(private val capacity: Int = 5000) {

    private val items = ArrayDeque<ConsoleLine>()
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    @Synchronized
    fun append(line: ConsoleLine) {
        items.addLast(line)
        // With the default 5,000, the 5,001st append evicts the oldest line, keeping size at
        // capacity.
        while (items.size > capacity) items.removeFirst()
        // Bumped inside the monitor, so observers see one revision per append or clear.
        _revision.value += 1
    }

    @Synchronized
    fun lines(): List<ConsoleLine> = items.toList()

    @Synchronized
    fun clear() {
        items.clear()
        _revision.value += 1
    }
}
