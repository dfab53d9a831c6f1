package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.ConfirmDecision
import com.allavel.launcher.features.modules.runtime.ConfirmRequest
import com.allavel.launcher.features.modules.runtime.Confirmer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * [Confirmer] that queues module confirmation asks for the UI: each ask gets a keyed pending
 * entry with a suspended [CompletableDeferred], and [answer] completes it.
 */
class ConfirmationBroker : Confirmer {

    /** One in-flight ask: its [request] plus the [result] the dialog completes with the decision. */
    class Pending(val id: Long, val request: ConfirmRequest, internal val result: CompletableDeferred<ConfirmDecision>)

    /**
     * Starts at zero, so the first id is 1, and ids stay unique even when asks race.
     */
    private val ids = AtomicLong()

    private val _pending = MutableStateFlow<List<Pending>>(emptyList())

    /**
     * The asks waiting for the host to show, oldest first. The shell collects the head to render a
     * dialog, and removes an ask by completing its [Pending.result] via [answer].
     */
    val pending: StateFlow<List<Pending>> = _pending.asStateFlow()

    /**
     * Suspends until the host resolves this ask (via [answer]). Exceptions and cancellation
     * propagate; the entry is always removed from the queue when the await resolves or fails.
     */
    override suspend fun confirm(request: ConfirmRequest): ConfirmDecision {
        val entry = Pending(ids.incrementAndGet(), request, CompletableDeferred())
        /**
         * update retries on contention, so concurrent asks never drop each other's entries.
         */
        _pending.update { it + entry }
        return try {
            entry.result.await()
        } finally {
            _pending.update { list -> list.filter { it.id != entry.id } }
        }
    }

    /**
     * Resolves the ask with [id] to [decision], resuming the call suspended in [confirm]. A no-op
     * for an unknown [id] (already answered or cancelled).
     */
    fun answer(id: Long, decision: ConfirmDecision) {
        // Answering twice is harmless: complete ignores a later decision, and removed entries are
        // not found.
        val entry = _pending.value.firstOrNull { it.id == id } ?: return
        entry.result.complete(decision)
    }
}
