/*
 * Turns file changes under each dev module's folder into debounced calls to the reload callback.
 * start collects the module map and keeps one IO coroutine per module id, stored with its folder
 * in a concurrent map so that a removed id or a changed folder cancels the old job. Each coroutine
 * owns a WatchService, registers the folder tree, polls in a loop, and calls reload once events
 * have gone quiet. isRelevant filters paths both when directories are registered and when events
 * are judged.
 */
package com.allavel.launcher.features.modules

import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory

/**
 * Watches each dev module's folder for changes and debounces a reload through
 * [reload]. The watch tracks the set of folders in [devModules], so new modules
 * get watchers automatically and removed ones are torn down.
 *
 * Reloads only happen while [enabled] returns true; this class only handles
 * the mechanics.
 */
class DevHotReload(
    private val scope: CoroutineScope,
    private val devModules: StateFlow<Map<String, DevModule>>,
    private val enabled: () -> Boolean,
    private val reload: suspend (String) -> Unit,
    private val debounceMs: Long = 400,
) {
    private val log = LoggerFactory.getLogger(DevHotReload::class.java)

    // id -> (folder, job)
    private val watchers = ConcurrentHashMap<String, Pair<Path, Job>>()

    /**
     * The per-module jobs are launched on scope, not as children of the returned job.
     */
    fun start(): Job = scope.launch {
        devModules.collect { modules ->
            // Drop watchers for removed modules or whose folder changed.
            watchers.keys.filter { id ->
                modules[id]?.folder != watchers[id]?.first
            }.forEach { watchers.remove(it)?.second?.cancel() }
            // Start watchers for new/changed modules.
            for ((id, m) in modules) {
                // An id still present after the removal pass has the same folder, so its watcher
                // is kept.
                if (watchers.containsKey(id)) continue
                // Dispatchers.IO is used because watch blocks in poll for up to 100 ms per loop.
                watchers[id] = m.folder to scope.launch(Dispatchers.IO) { watch(id, m.folder) }
            }
        }
    }

    private suspend fun watch(id: String, folder: Path) {
        // If no watch service can be created, the module is logged and left unwatched, with no
        // retry.
        val ws = try {
            FileSystems.getDefault().newWatchService()
        } catch (e: Exception) {
            log.warn("No file watcher for {}: {}", folder, e.toString())
            return
        }
        // use closes the service when the loop ends, including on cancellation.
        ws.use {
            registerTree(ws, folder)
            // Zero means no reload is pending; otherwise it holds the time of the latest relevant
            // batch, so each new batch pushes the reload back.
            var pendingSince = 0L
            // A poll with a timeout lets the loop notice cancellation and check the debounce
            // deadline even when no events arrive.
            while (currentCoroutineContext().isActive) {
                val key = try {
                    ws.poll(100, TimeUnit.MILLISECONDS)
                } catch (_: ClosedWatchServiceException) {
                    break
                }
                if (key != null) {
                    val dir = key.watchable() as Path
                    // Stops at the first relevant event.
                    val relevant = key.pollEvents().any { event ->
                        val name = event.context() as? Path
                        // Event names are relative to the registered directory, so they are
                        // resolved against dir; OVERFLOW events carry no path.
                        val child = name?.let { dir.resolve(it) }
                        // Watch newly created subdirectories too.
                        if (child != null && event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                            && Files.isDirectory(child) && isRelevant(folder, child)
                        ) registerTree(ws, child)
                        // OVERFLOW means events were lost, so it counts as a change.
                        event.kind() == StandardWatchEventKinds.OVERFLOW ||
                            (child != null && isRelevant(folder, child))
                    }
                    // Without reset, the key stops queuing further events for this directory.
                    key.reset()
                    if (relevant) pendingSince = System.currentTimeMillis()
                }
                // With debounceMs 400, events at t=0 and t=300 leave pendingSince at 300, so
                // reload runs on the first pass at or after t=700.
                if (pendingSince > 0L &&
                    System.currentTimeMillis() - pendingSince >= debounceMs
                ) {
                    // The pending reload is cleared before enabled is checked, so changes made
                    // while disabled are dropped, not replayed later.
                    pendingSince = 0L
                    if (enabled()) {
                        runCatching { reload(id) }
                            .onFailure { log.debug("Hot reload of {} failed: {}", id, it.toString()) }
                    }
                }
            }
        }
    }

    /** Register the folder and its subdirectories (bounded depth) for change events. */
    private fun registerTree(ws: WatchService, root: Path) {
        // A failure, such as a missing root, is logged, and directories registered before it stay
        // registered.
        runCatching {
            // Depth counts from root, so directories nested more than eight levels below it are
            // skipped.
            Files.walk(root, MAX_WATCH_DEPTH).use { stream ->
                stream.filter { Files.isDirectory(it) && isRelevant(root, it) }
                    .forEach { dir ->
                        dir.register(
                            ws,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_MODIFY,
                            StandardWatchEventKinds.ENTRY_DELETE,
                        )
                    }
            }
        }.onFailure { log.debug("Could not watch {}: {}", root, it.toString()) }
    }

    companion object {
        private const val MAX_WATCH_DEPTH = 8

        /**
         * These names are matched against every component of the relative path, not only the last
         * one.
         */
        private val IGNORED_DIRS = setOf(".git", ".idea", ".vscode", "node_modules")

        /** Path filter: ignore VCS/IDE dirs and editor temp files. */
        fun isRelevant(root: Path, path: Path): Boolean {
            // relativize throws when the two paths cannot be related, and such paths count as
            // irrelevant.
            val rel = try { root.relativize(path) } catch (_: Throwable) { return false }
            if (rel.any { it.name in IGNORED_DIRS }) return false
            val name = path.name
            // Only the final name is checked, so a file such as main.kt~ or .#main.kt is rejected.
            if (name.endsWith("~") || name.endsWith(".swp") || name.endsWith(".swx") ||
                name.endsWith(".tmp") || name.startsWith(".#") || name == ".DS_Store") return false
            return true
        }
    }
}
