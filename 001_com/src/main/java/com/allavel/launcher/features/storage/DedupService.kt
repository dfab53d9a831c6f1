package com.allavel.launcher.features.storage

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.ui.components.Formatters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The storage-deduplication beta feature. Two gated steps: [scan] builds a plan and [link]
 * carries out a given plan.
 *
 * Both are refused while anything is installing or running.
 */
class DedupService(
    private val services: AppServices,
) {
    private val _plan = MutableStateFlow<DedupPlan?>(null)

    /** The most recent scan result; cleared once a plan has been linked. */
    val plan: StateFlow<DedupPlan?> = _plan.asStateFlow()

    /**
     * Throws a user-facing message when the beta feature is off, or when something is in use
     * or a task in one of [BUSY_GROUPS] is running.
     */
    private fun requireReady() {
        if (!services.settings.current.isEnabled(BetaFeature.DEDUPLICATE_FILES)) {
            throw UserFacingException(UiText.of(StorageStrings.betaOff))
        }
        val busy = services.launcher.inUse().any || services.tasks.tasks.value.values.any { it.group in BUSY_GROUPS && it.key != SCAN_KEY && it.key != LINK_KEY }
        if (busy) throw UserFacingException(UiText.of(DedupStrings.busy))
    }

    private fun instanceIds(): List<String> = services.instances.state.value.instances.map { it.id }

    /** Scans every instance for duplicate files and publishes the resulting plan. */
    fun scan(): Job = services.tasks.launch(SCAN_KEY, "storage", UiText.of(DedupStrings.finding)) { progress ->
        requireReady()
        // Assigned only once the whole plan is built; a scan that throws leaves the previous plan
        // in place.
        _plan.value =
            withContext(Dispatchers.IO) {
                val files = Deduplicator.candidates(services.paths, instanceIds())
                var seen = 0
                Deduplicator.plan(files) {
                    seen++
                    progress.report(seen.toFloat() / files.size.coerceAtLeast(1), null)
                }
            }
        // A null result means the scan task ends with no completion message.
        null
    }

    /** Links the files of [confirmed] and clears the current plan. */
    fun link(confirmed: DedupPlan): Job =
        services.tasks.launch(LINK_KEY, "storage", UiText.of(DedupStrings.linking)) { progress ->
            requireReady()
            val result =
                withContext(Dispatchers.IO) {
                    Deduplicator.execute(confirmed) { done, total ->
                        progress.report(done.toFloat() / total.coerceAtLeast(1), null)
                    }
                }
            // Cleared only after execute returns, so a failed link keeps the plan for another
            // attempt.
            _plan.value = null
            val saved = Formatters.bytes(result.savedBytes)
            TaskDone(
                if (result.unsupported > 0) {
                    UiText.of(DedupStrings.doneUnsupported, result.linked, saved, result.unsupported)
                } else {
                    UiText.of(DedupStrings.done, result.linked, saved)
                },
            )
        }

    companion object {
        // Task groups during which deduplication is refused.
        private val BUSY_GROUPS = setOf("modpack", "content", "server-modpack", "launcher-import", "storage")
        const val SCAN_KEY = "storage-dedup-scan"
        const val LINK_KEY = "storage-dedup-link"
    }
}
