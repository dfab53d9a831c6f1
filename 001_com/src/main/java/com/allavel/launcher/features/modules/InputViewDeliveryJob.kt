package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.InputNode

import kotlinx.coroutines.delay

/** Delayed delivery job: after [wait] milliseconds, clears the pending marker and delivers the input. */
internal class InputViewDeliveryJob(
    private val wait: Long,
    private val holder: InputHolder,
    private val node: InputNode,
    private val env: NodeEnv,
) {
    suspend fun run() {
        // Cancelling during this delay leaves the pending marker set and delivers nothing.
        delay(wait)
        holder.pending = null
        inputViewDeliver(holder, node, env)
    }
}
