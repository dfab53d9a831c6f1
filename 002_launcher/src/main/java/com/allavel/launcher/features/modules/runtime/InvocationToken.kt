package com.allavel.launcher.features.modules.runtime

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Kooperativt avbrott av ett modulanrop.
 */
class InvocationToken {
    /** Sätts när anropet har avbrutits. */
    @Volatile
    var cancelled: Boolean = false
        private set

    /**
     * Copy-on-write lets cancel iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Sätter avbrott-flaggan och kör varje registrerad lyssnare. Fel från lyssnare sväljs. */
    fun cancel() {
        if (cancelled) return
        cancelled = true
        for (listener in listeners) {
            runCatching { listener() }
        }
    }

    /**
     * Registrerar en avregistrerbar avbrott-lyssnare. Fyrar direkt om token redan är avbruten.
     * Returnerar en funktion som tar bort lyssnaren.
     */
    fun onCancel(action: () -> Unit): () -> Unit {
        // Adding before the check means a cancel racing with registration still reaches this
        // action.
        listeners.add(action)
        if (cancelled) {
            runCatching { action() }
        }
        return { listeners.remove(action) }
    }

    /**
     * Avslutar ett anrop: alla registrerade lyssnare slängs.
     */
    internal fun finish() {
        listeners.clear()
    }

    /**
     * Kör [work] blockerande och avbryter det när token avbryts; ett sådant avbrott kastas
     * som [InvocationCancelledError].
     */
    fun <T> await(work: suspend () -> T): T {
        if (cancelled) {
            throw InvocationCancelledError()
        }
        try {
            return runBlocking {
                val deferred = async { work() }
                val unregister = onCancel { deferred.cancel() }
                try {
                    deferred.await()
                } finally {
                    // Unregistering in finally leaves no stale listener on the token once the call
                    // ends.
                    unregister()
                }
            }
        } catch (cause: CancellationException) {
            // Only a token cancel becomes InvocationCancelledError; other cancellations propagate
            // unchanged.
            if (cancelled) {
                throw InvocationCancelledError()
            }
            throw cause
        }
    }
}
