/*
 * Persists one server's connection event list as JSON after a delay, writing a sibling temporary
 * file first and then moving it over the real file, so the log is replaced in one step rather than
 * rewritten in place.
 */
package com.allavel.launcher.features.hosting.relay

import com.allavel.launcher.core.net.launcherJson
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer

/** Waits ten seconds, clears the pending flag and saves the log with an atomic file replacement. */
internal suspend fun ConnectionInsights.saveDelayed(flag: AtomicBoolean, serverId: String) {
    delay(10_000)
    // The flag is cleared before the list is read, so a change that arrives during the write finds
    // it false.
    flag.set(false)
    try {
        Files.createDirectories(root)
        val tmp = file(serverId).resolveSibling("${file(serverId).fileName}.tmp")
        Files.writeString(
            tmp,
            launcherJson.encodeToString(
                ListSerializer(ConnectionEvent.serializer()),
                flow(serverId).value,
            ),
        )
        Files.move(
            tmp,
            file(serverId),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (e: Throwable) {
        // Any failure is only logged and no retry is made.
        log.warn("Could not save the connection log of {}: {}", serverId, e.toString())
    }
}
