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

class ConfirmationBroker : Confirmer {

    class Pending(
        val id: Long,
        val request: ConfirmRequest,
        internal val result: CompletableDeferred<ConfirmDecision>,
    )

    private val ids = AtomicLong()
    private val _pending = MutableStateFlow<List<Pending>>(emptyList())
    val pending: StateFlow<List<Pending>> = _pending.asStateFlow()

    override suspend fun confirm(request: ConfirmRequest): ConfirmDecision {
        /**
         * Ids start at 1 and are unique per broker.
         */
        val item = Pending(ids.incrementAndGet(), request, CompletableDeferred())
        _pending.update { it + item }
        try {
            return item.result.await()
        } finally {
            // Runs on success and on cancellation, so an abandoned request never lingers in
            // pending.
            _pending.update { list -> list.filterNot { it.id == item.id } }
        }
    }

    fun answer(id: Long, decision: ConfirmDecision) {
        // Unknown or already removed ids are ignored; a second answer to the same id has no
        // effect.
        _pending.value.firstOrNull { it.id == id }?.result?.complete(decision)
    }
}
