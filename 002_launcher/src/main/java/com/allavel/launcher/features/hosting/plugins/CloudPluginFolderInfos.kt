package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Reads [PluginFolder.info] for every jar, at most three at a time. A [UserFacingException] is
 * rethrown; any other failure is logged and the jar gets an empty `JarInfo()`.
 */
internal suspend fun CloudPluginFolder.infos(jars: List<PluginJar>): Map<PluginJar, JarInfo> = coroutineScope {
    val gate = Semaphore(3)
    jars.map { j ->
        async {
            gate.withPermit {
                val result = runCatching { info(j) }
                val e = result.exceptionOrNull()
                if (e != null) {
                    // A user-facing error fails this async, which cancels the other reads and
                    // makes the whole call throw.
                    if (e is UserFacingException) throw e
                    log.warn("Could not read {}: {}", j.path, e.toString())
                }
                // Failed reads still yield an entry, so the map holds one key per distinct jar.
                j to result.getOrElse { JarInfo() }
            }
        }
    }.awaitAll().toMap()
}
