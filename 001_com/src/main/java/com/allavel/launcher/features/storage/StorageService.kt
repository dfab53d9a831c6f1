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
 * Storage-cleanup orchestration: background scanning with progress via the
 * task registry and preview-first deletion. Deletion re-validates the guard and
 * restricts itself to files present in both the confirmed preview and a fresh plan.
 */
class StorageService(private val services: AppServices) {

    val layout: StorageLayout = StorageLayout(services.paths)
    val cleaner: StorageCleaner = StorageCleaner(layout)
    /**
     * Installed runtimes are read through a function each time it runs, not once at construction.
     */
    val unused: UnusedGameFiles = UnusedGameFiles(services.paths) { services.javaRuntimes.installed() }

    private val _report = MutableStateFlow<StorageReport?>(null)
    val report: StateFlow<StorageReport?> = _report.asStateFlow()

    private fun requireBeta() {
        if (!services.settings.current.isEnabled(BetaFeature.STORAGE_CLEANUP)) {
            throw UserFacingException(UiText.of(StorageStrings.betaOff))
        }
    }

    /** Starts a background scan and returns its job. */
    fun scan(): Job =
        services.tasks.launch(SCAN_KEY, TASK_GROUP, UiText.of(StorageStrings.scanning)) { progress ->
            requireBeta()
            val result = withContext(Dispatchers.IO) {
                val instances = services.instances.state.value.instances
                StorageScanner.scan(layout, instances) { done, total, category ->
                    progress.report(
                        fraction = if (total == 0) null else done.toFloat() / total,
                        stage = category?.let { UiText.of(StorageStrings.categoryTitle(it)) },
                    )
                }
            }
            // Set only after a full scan, so a failed scan leaves the previous report.
            _report.value = result
            null
        }

    /** The active operation that blocks [action] right now, or null if allowed. */
    fun blocked(action: CleanupAction, inUse: FilesInUse = services.filesInUse()): CleanupBlock? {
        val tasks = services.tasks.tasks.value.values
        // Any task in an install group blocks both unused-file removal and cache clearing.
        val installing = tasks.any { it.group in INSTALL_GROUPS }
        return when (action) {
            CleanupAction.REMOVE_UNUSED ->
                when {
                    // Removing unused files waits for any running game. Clearing caches only waits
                    // while a game is starting.
                    inUse.games.any -> CleanupBlock.GAME_RUNNING
                    inUse.serverActive -> CleanupBlock.SERVER_RUNNING
                    installing -> CleanupBlock.INSTALL_RUNNING
                    else -> null
                }
            CleanupAction.CLEAR_CACHES ->
                when {
                    inUse.games.starting -> CleanupBlock.GAME_RUNNING
                    installing -> CleanupBlock.INSTALL_RUNNING
                    else -> null
                }
            CleanupAction.DELETE_UPDATE_INSTALLERS ->
                if (tasks.any { it.key == "launcher-update" }) CleanupBlock.UPDATE_DOWNLOADING else null
            // Backups and trash stay untouched while a world task runs.
            CleanupAction.PRUNE_BACKUPS, CleanupAction.EMPTY_TRASH ->
                if (tasks.any { it.group == "world" }) CleanupBlock.WORLD_TASK_RUNNING else null
        }
    }

    /** Builds the preview plan for one category from the current disk state. */
    fun plan(action: CleanupAction, backupDays: Int = DEFAULT_BACKUP_DAYS): CleanupPlan {
        // One snapshot feeds both the guard and the unused-file plan, so they agree.
        val inUse = services.filesInUse()
        val block = blocked(action, inUse)
        return when (action) {
            CleanupAction.REMOVE_UNUSED -> {
                val settings = services.settings.current
                val plan = unused.plan(
                    instances = services.instances.state.value.instances,
                    inUse = inUse.games,
                    keepRuntimeComponents = inUse.serverRuntimeComponents,
                    keepJavaPaths = settings.customJavas,
                )
                // Any block, whatever its cause, adds an "all" entry to the kept map next to the
                // per-file reasons.
                CleanupPlan(action, plan.all, plan.kept + if (block != null) mapOf("all" to KeepReason.GAME_RUNNING) else emptyMap(), block)
            }
            CleanupAction.CLEAR_CACHES -> CleanupPlan(action, cleaner.planCaches(), blockedBy = block)
            CleanupAction.DELETE_UPDATE_INSTALLERS -> CleanupPlan(action, cleaner.planUpdateInstallers(), blockedBy = block)
            CleanupAction.PRUNE_BACKUPS -> CleanupPlan(action, cleaner.planBackups(backupDays), blockedBy = block, olderThanDays = backupDays)
            CleanupAction.EMPTY_TRASH -> CleanupPlan(action, cleaner.planTrash(), blockedBy = block)
        }
    }

    /**
     * Deletes [confirmed] in the background. Re-validates the guard and re-plans
     * against disk so deletion can never exceed what was shown.
     */
    fun execute(confirmed: CleanupPlan): Job =
        services.tasks.launch(CLEAN_KEY, TASK_GROUP, UiText.of(StorageStrings.cleaning)) { progress ->
            requireBeta()
            val freed = withContext(Dispatchers.IO) {
                // Fresh plan + guard at execution time.
                val planned = plan(confirmed.action, confirmed.olderThanDays ?: DEFAULT_BACKUP_DAYS)
                // A block at run time aborts before anything is deleted.
                planned.blockedBy?.let { throw UserFacingException(UiText.of(StorageStrings.blockedText(it))) }
                // Only delete what is in BOTH the confirmed and the freshly planned sets.
                val allowed = intersect(confirmed.items, planned.items)
                cleaner.delete(confirmed.action, allowed) { done, total ->
                    progress.report(fraction = if (total == 0) null else done.toFloat() / total, stage = null)
                }
            }
            // This rescan runs after deletion and reports no progress.
            withContext(Dispatchers.IO) {
                // Rescan so the report reflects the cleanup.
                _report.value = StorageScanner.scan(layout, services.instances.state.value.instances)
            }
            TaskDone(UiText.of(StorageStrings.freed, formatBytes(freed)))
        }

    companion object {
        const val SCAN_KEY = "storage-scan"
        const val CLEAN_KEY = "storage-clean"
        const val TASK_GROUP = "storage"
        const val DEFAULT_BACKUP_DAYS = 30
        val BACKUP_DAY_CHOICES = listOf(7, 30, 90, 180)

        private val INSTALL_GROUPS = setOf("modpack", "content", "server-modpack", "launcher-import", "java")

        /** Intersects confirmed vs freshly planned items (by normalized path). */
        fun intersect(confirmed: List<RemovableItem>, fresh: List<RemovableItem>): List<RemovableItem> {
            // Paths are made absolute and normalized so the same file spelled two ways still
            // matches.
            val freshByPath = fresh.associateBy { it.path.toAbsolutePath().normalize() }
            return confirmed.mapNotNull { item ->
                val again = freshByPath[item.path.toAbsolutePath().normalize()] ?: return@mapNotNull null
                // For items limited to sub-paths keep only those still planned.
                if (item.only == null && again.only == null) return@mapNotNull again
                // A whole-path item never pairs with a sub-path-limited one: if either side is
                // limited and the other is not, the item is dropped rather than widened or
                // narrowed.
                if (item.only == null || again.only == null) return@mapNotNull null
                val keep = again.only!!.toSet()
                val stillThere = item.only!!.filter { it in keep }
                // The confirmed item is kept with only the sub-paths still planned, and its file
                // count is set to that number, e.g. 5 confirmed and 3 still planned gives
                // fileCount 3.
                if (stillThere.isEmpty()) null else item.copy(files = stillThere.size, only = stillThere)
            }
        }

        fun formatBytes(bytes: Long): String = Formatters.bytes(bytes)
    }
}
