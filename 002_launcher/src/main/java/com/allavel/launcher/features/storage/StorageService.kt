package com.allavel.launcher.features.storage

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.local.McJarsApi

/** Snapshot of the games, local servers and Java runtimes currently using launcher files. */
fun AppServices.filesInUse(): FilesInUse {
    // The server list is read once, so the running subset and the kept Java components come from
    // the same snapshot.
    val servers = hosting.local.servers.value
    // A server counts as running while its runtime state is active.
    val running = servers.filter { hosting.local.runtime(it.id).state.value.isActive }
    val games = launcher.inUse()
    // The last set holds only the Java major versions of running servers.
    return FilesInUse(
        games,
        running.isNotEmpty(),
        // Java runtime components of every local server are kept, running or not.
        servers
            .flatMap { listOf(McJarsApi.javaComponent(it.javaMajor), "adoptium-${it.javaMajor}") }
            .toHashSet(),
        running.mapTo(HashSet()) { it.javaMajor },
    )
}

val AppServices.storage: StorageService get() = feature(StorageService::class) { StorageService(this) }
