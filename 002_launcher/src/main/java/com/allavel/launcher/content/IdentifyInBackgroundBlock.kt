package com.allavel.launcher.content

import java.util.concurrent.CancellationException

// Identifies the instance's content; a failure is only logged, cancellation is passed on.
private suspend inline fun InstanceContent.identifyInBackgroundBlock(instanceId: String) {
    try {
        identify(instanceId)
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it must be caught and rethrown first or the
        // generic catch would swallow it.
        throw e
    } catch (e: Exception) {
        log.debug("Background identification of {} failed: {}", instanceId, e.toString())
    }
}
