package com.allavel.launcher.features.cloud.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads a section on demand and publishes the outcome as [state].
 *
 *  [load] runs [fetch] now and returns the resulting state. [ensureLoaded] runs [load] only when nothing has
 *  loaded yet. [reload] schedules an optionally debounced [load] in [scope], cancelling any earlier pending one. */
class Loader<T>(private val scope: CoroutineScope, private val fetch: suspend () -> T) {
    /**
     * Loading is only the initial value; later loads publish Ready or Failed directly, never
     * Loading again.
     */
    private val _state = MutableStateFlow<Load<T>>(Load.Loading)
    val state: StateFlow<Load<T>> = _state.asStateFlow()

    // Volatile gives cross-thread visibility only; the read-then-cancel-then-set in reload() is not atomic.
    @Volatile private var pending: Job? = null
    @Volatile private var loaded = false

    /** Background reload, delayed by [debounceMs] when positive. Cancels any earlier pending one. */
    fun reload(debounceMs: Long = 0L) {
        pending?.cancel()
        pending = scope.launch {
            // Cancelling during this delay drops the fetch, so rapid calls collapse into one.
            if (debounceMs > 0) delay(debounceMs)
            load()
        }
    }

    /** Load now, but only when nothing has loaded yet. */
    suspend fun ensureLoaded() { if (!loaded) load() }

    /** Run [fetch] now, publish Ready/Failed, and mark the section loaded; returns the current state. */
    suspend fun load(): Load<T> {
        val result: Load<T> = when (val attempt = attempt { fetch() }) {
            is Attempt.Ok -> Load.Ready(attempt.value)
            is Attempt.Failed -> Load.Failed(attempt.error)
        }
        // Set after failures too, so ensureLoaded never retries a failed section; only load or
        // reload fetch again.
        loaded = true
        // A non-Ready result doesn't replace an existing Ready; the last good value stays.
        if (result is Load.Ready || _state.value !is Load.Ready) _state.value = result
        // Can return an earlier Ready instead of this call's failure.
        return _state.value
    }
}
