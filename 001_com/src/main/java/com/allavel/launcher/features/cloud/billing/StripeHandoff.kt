package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.api.StripeUrls
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Return hop for a hosted Stripe page (Customer Portal / Checkout) opened in
 * the system browser. The browser can't hand control back to the app, so
 * after launching the hosted page we poll the caller-supplied snapshot `read`
 * and fire [onReceived] once the `changed` predicate reports that the
 * before/after snapshots differ.
 */
class StripeHandoff(
    private val scope: CoroutineScope,
    private val openBrowser: (url: String) -> Unit,
    private val sleep: suspend (ms: Long) -> Unit = { kotlinx.coroutines.delay(it) },
    private val intervalMs: Long = 5_000,
    /** Stop polling once this much time has been spent waiting. */
    private val timeoutMs: Long = 15 * 60 * 1_000,
) {
    enum class State { IDLE, WAITING, RECEIVED, TIMED_OUT }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    private var job: Job? = null

    /**
     * Open [url] (checked via [StripeUrls.requireStripe]) in the system
     * browser, then start polling [read] every [intervalMs].
     *
     * [changed] is `{ before, after -> … }`; the handoff fires once it
     * returns true.
     */
    fun <T> start(
        url: String,
        baseline: T,
        read: suspend () -> T,
        changed: (before: T, after: T) -> Boolean = { before, after -> before != after },
        onReceived: suspend () -> Unit = {},
    ) {
        // If the URL fails the Stripe check, this throws before any earlier poll is cancelled or
        // the state changes.
        openBrowser(StripeUrls.requireStripe(url))
        // Only one poll loop may write the state at a time.
        job?.cancel()
        _state.value = State.WAITING
        job = scope.launch {
            var elapsed = 0L
            while (elapsed < timeoutMs) {
                // Sleeping comes before each read, so the first check happens one interval after
                // launch. Elapsed time counts sleeps only, so the defaults allow at most 900000 /
                // 5000 = 180 reads.
                sleep(intervalMs)
                elapsed += intervalMs
                val current = try {
                    read()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    continue // transient read failure; keep polling
                }
                if (changed(baseline, current)) {
                    // RECEIVED is set before onReceived runs.
                    _state.value = State.RECEIVED
                    onReceived()
                    return@launch
                }
            }
            _state.value = State.TIMED_OUT
        }
    }

    fun stop() {
        job?.cancel()
        _state.value = State.IDLE
    }
}
