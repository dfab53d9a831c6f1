package com.allavel.launcher.content

import java.util.concurrent.CancellationException

private suspend fun InstanceContent.identifyQuietly(instanceId: String) {
    try {
        identify(instanceId)
    } catch (e: CancellationException) {
        // Cancellation must propagate; every other failure is only logged.
        throw e
    } catch (e: Exception) {
        log.debug("Background identification of {} failed: {}", instanceId, e.toString())
    }
}
