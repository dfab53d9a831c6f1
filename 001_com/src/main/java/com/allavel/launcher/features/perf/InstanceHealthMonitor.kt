package com.allavel.launcher.features.perf

import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.game.loaders.LoaderType
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * Runs the pre-launch checks over every instance in the background and publishes
 * the resulting health per instance. Does nothing while the health-badges beta
 * feature is off.
 */
class InstanceHealthMonitor(private val services: AppServices) {
    private val log = LoggerFactory.getLogger(InstanceHealthMonitor::class.java)

    private val _health = MutableStateFlow<Map<String, InstanceHealth>>(emptyMap())

    /** Instance id → latest health of that instance. */
    val health: StateFlow<Map<String, InstanceHealth>> = _health.asStateFlow()

    private val pass = Mutex()

    /** Bumped whenever the set of instances (id, loader, version) changes. */
    private val changed = MutableStateFlow(0L)

    fun start() {
        services.scope.launch {
            services.instances.state
                .map { f -> f.instances.map { Triple(it.id, it.loader, it.minecraftVersion) } }
                .distinctUntilChanged()
                .collect { changed.value = changed.value + 1 }
        }
        services.scope.launch {
            // Wait until the feature is switched on, then re-check instances whose
            // content snapshot changed since the previous emission.
            services.settings.state.first { it.isEnabled(BetaFeature.HEALTH_BADGES) }
            var before: Map<String, ContentSnapshot> = emptyMap()
            services.content.snapshots.collect { now ->
                if (before.isNotEmpty()) {
                    // Snapshots are compared by reference, so any newly emitted snapshot object
                    // counts as a change even if its contents are equal. The first emission (or
                    // any while the previous map is empty) only records a baseline, leaving the
                    // initial check to the periodic pass.
                    now.filter { (id, snap) -> before[id] !== snap }.keys.forEach(::refresh)
                }
                before = now
            }
        }
        services.scope.launch(Dispatchers.IO) {
            delay(START_DELAY_MS)
            var seen = -1L
            var last = 0L
            while (true) {
                val now = System.currentTimeMillis()
                // Since seen starts at -1 and the counter starts at 0, the first tick after the
                // start delay always runs a pass.
                if (enabled() && (changed.value != seen || now - last >= PERIOD_MS)) {
                    seen = changed.value
                    last = now
                    runPass()
                }
                delay(TICK_MS)
            }
        }
    }

    /** Re-check one instance now, if the feature is enabled. */
    fun refresh(instanceId: String) {
        if (!enabled()) return
        services.scope.launch(Dispatchers.IO) {
            pass.withLock { checkOne(instanceId, freeBytes()) }
        }
    }

    private fun enabled(): Boolean = services.settings.current.isEnabled(BetaFeature.HEALTH_BADGES)

    private suspend fun runPass(): Unit = pass.withLock {
        // Free space is queried once and shared by every instance in the pass.
        val free = freeBytes()
        val ids = services.instances.state.value.instances.map { it.id }
        // Drop entries of instances that no longer exist.
        _health.value = _health.value.filterKeys { it in ids }
        for (id in ids) {
            if (!enabled()) break
            // Wait while an instance is being started.
            while (services.launcher.inUse().starting) delay(5_000)
            checkOne(id, free)
        }
    }

    /** One classify-and-publish step, shared by the batch pass and the single refresh. */
    private suspend fun checkOne(instanceId: String, free: Long?) {
        val inst = services.instances.get(instanceId) ?: return
        // Vanilla instances skip the pre-launch check.
        val findings = if (inst.loader == LoaderType.VANILLA) emptyList()
        else try {
            services.modTools.preLaunch.check(inst)
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            log.debug("Health check of {} failed: {}", instanceId, t.toString())
            emptyList() // a failed check counts as no problems
        }
        // This read-modify-write is safe only because every caller holds the pass mutex. Otherwise
        // concurrent refreshes could drop each other's entries.
        _health.value = _health.value + (instanceId to InstanceHealth.of(findings, free))
    }

    /** Usable space of the launcher root, or null when it can't be queried. */
    private fun freeBytes(): Long? = runCatching {
        Files.getFileStore(services.paths.root).usableSpace
    }.getOrNull()

    companion object {
        const val START_DELAY_MS = 20_000L
        const val TICK_MS = 5_000L
        // 10 × 60,000 ms = 600,000 ms, which is ten minutes.
        const val PERIOD_MS = 10 * 60_000L
    }
}
