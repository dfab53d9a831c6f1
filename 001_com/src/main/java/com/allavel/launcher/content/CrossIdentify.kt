package com.allavel.launcher.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * [crossIdentify] identifies an instance's content with [source], logging any failure
 * at debug level.
 */
internal suspend fun InstanceContent.crossIdentify(
    instanceId: String, source: ContentSource, provider: ContentProvider,
) {
    try {
        // Make sure the local scan exists, then identify with the chosen provider.
        if (_snapshots.value[instanceId] == null) {
            // The local scan runs on the IO dispatcher because it reads instance files.
            withContext(Dispatchers.IO) { identifyLocally(instanceId) }
        }
        identifyWith(instanceId, source, searchProvider = true)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being logged as a failed
        // identification.
        throw e
    } catch (e: Exception) {
        log.debug("Cross identification of {} with {} failed: {}", instanceId, provider, e.toString())
    }
}
