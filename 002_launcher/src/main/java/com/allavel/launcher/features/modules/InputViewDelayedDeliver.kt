/*
 * Runs as a suspend block on a coroutine scope, delivering input through inputViewDeliver once the
 * wait has elapsed.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.InputNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits [wait] milliseconds, clears the pending input and then delivers it. */
internal class InputViewDelayedDeliver(
    private val wait: Long,
    private val holder: InputHolder,
    private val node: InputNode,
    private val env: NodeEnv,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(wait)
        // Cleared first, so holder.pending is already null when inputViewDeliver runs.
        holder.pending = null
        inputViewDeliver(holder, node, env)
    }
}
