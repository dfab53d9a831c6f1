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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The "duplicate files" beta action: scan the instances for duplicate files
 * and store each group once as hard links. Both steps run as background tasks;
 * the last scan's plan is kept in [plan] until linking finishes.
 */
class DedupService(private val services: AppServices) {
    private val _plan = MutableStateFlow<DedupPlan?>(null)
    val plan: StateFlow<DedupPlan?> = _plan.asStateFlow()

    /** Fails unless the beta is on and no game or blocking task is running. */
    private fun requireReady() {
        if (!isEnabled(services.settings.current, BetaFeature.DEDUPLICATE_FILES)) {
            throw UserFacingException(UiText.of(StorageStrings.betaOff))
        }
        // Any running launch, or any task in one of the busy groups, blocks both actions.
        val busy = services.launcher.inUse().any ||
            services.tasks.tasks.value.values.any { it.group in BUSY_GROUPS }
        if (busy) {
            throw UserFacingException(UiText.of(DedupStrings.busy))
        }
    }

    private fun instanceIds(): List<String> =
        services.instances.state.value.instances.map { it.id }

    fun scan(): Job = services.tasks.launch(SCAN_KEY, "storage", UiText.of(DedupStrings.finding)) { progress ->
        requireReady()
        // The plan is replaced only after the whole scan returns, so a scan that fails keeps the
        // previous plan.
        _plan.value = withContext(Dispatchers.IO) {
            val files = Deduplicator.candidates(services.paths, instanceIds())
            var seen = 0
            // The counter is the progress fraction, for example 3 of 12 files gives 0.25. With no
            // candidates the divisor is raised to 1, so progress stays at 0 and never divides by
            // zero.
            Deduplicator.plan(files) { seen++; progress.report(seen.toFloat() / files.size.coerceAtLeast(1), null) }
        }
        null
    }

    fun link(confirmed: DedupPlan): Job = services.tasks.launch(LINK_KEY, "storage", UiText.of(DedupStrings.linking)) { progress ->
        requireReady()
        val result = withContext(Dispatchers.IO) {
            Deduplicator.execute(confirmed) { linked, total ->
                progress.report(linked.toFloat() / total.coerceAtLeast(1), null)
            }
        }
        // This runs only after execute returns, so a failed link keeps the confirmed plan
        // available.
        _plan.value = null
        // The unsupported variant takes a third count, the files left as copies.
        val text = if (result.unsupported > 0) {
            UiText.of(DedupStrings.doneUnsupported, result.linked, Formatters.bytes(result.savedBytes), result.unsupported)
        } else {
            UiText.of(DedupStrings.done, result.linked, Formatters.bytes(result.savedBytes))
        }
        TaskDone(text)
    }

    companion object {
        const val SCAN_KEY = "storage-dedup-scan"
        const val LINK_KEY = "storage-dedup-link"

        /** Task groups that block scanning and linking. */
        private val BUSY_GROUPS = setOf(
            "modpack", "content", "server-modpack", "launcher-import", "storage",
        )
    }
}
