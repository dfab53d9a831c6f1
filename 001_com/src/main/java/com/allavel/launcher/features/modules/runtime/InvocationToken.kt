package com.allavel.launcher.features.modules.runtime

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * A cooperative cancellation handle scoped to one invocation.
 *
 * A long-running operation can check [cancelled] or register an [onCancel]
 * listener; [cancel] sets the flag and fires the listeners.
 */
class InvocationToken {
    /** True once [cancel] has been called. */
    @Volatile
    var cancelled: Boolean = false
        private set

    /**
     * Copy-on-write allows listeners to be added or removed while cancel() iterates.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Marks this invocation cancelled and fires every [onCancel] listener. Idempotent. */
    fun cancel() {
        if (cancelled) return
        cancelled = true
        // Each listener runs on its own, so one that throws does not stop the rest. Its exception
        // is discarded.
        listeners.forEach { runCatching { it() } }
    }

    /**
     * Registers [action] to run on cancellation. If the token is already
     * cancelled the action runs immediately. Returns an unregister.
     */
    fun onCancel(action: () -> Unit): () -> Unit {
        // The listener is added before the flag is read, so a cancel that arrives during
        // registration is not missed.
        listeners += action
        if (cancelled) runCatching { action() }
        return { listeners.remove(action) }
    }

    /** Clears the listeners once the invocation has settled. */
    internal fun finish() {
        listeners.clear()
    }

    /**
     * Blocks the calling thread until [work] finishes and returns its result.
     *
     * The work runs in a child coroutine that is cancelled when this token is;
     * a cancelled token surfaces as [InvocationCancelledError].
     */
    fun <T> await(work: suspend () -> T): T {
        if (cancelled) throw InvocationCancelledError()
        return try {
            runBlocking {
                val deferred = async { work() }
                val unregister = onCancel { deferred.cancel() }
                try {
                    deferred.await()
                } finally {
                    unregister()
                }
            }
        } catch (e: CancellationException) {
            // Only a cancellation caused by this token becomes InvocationCancelledError. Any other
            // cancellation propagates unchanged.
            if (cancelled) throw InvocationCancelledError() else throw e
        }
    }
}
