package com.allavel.launcher.features.storage

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** Re-plans and deletes the previewed [confirmed] items; returns the bytes actually freed. */
internal class StorageServiceExecuteFreed(
    private val service: StorageService,
    private val confirmed: CleanupPlan,
    private val progress: TaskProgress,
) {
    suspend operator fun invoke(): Long {
        // The plan is made again right before deleting, so a block or change since the preview is
        // caught. A plan with no age limit uses 30 days.
        val fresh = service.plan(confirmed.action, confirmed.olderThanDays ?: 30)
        // A block found now stops the cleanup before anything is deleted, and shows the matching
        // message to the user.
        fresh.blockedBy?.let { throw UserFacingException(UiText.of(StorageStrings.blockedText(it))) }
        // Only confirmed items that are matched against the fresh plan are passed on, not the
        // fresh plan's own list.
        val items = StorageService.intersect(confirmed.items, fresh.items)
        return service.cleaner.delete(confirmed.action, items) { done, total ->
            progress.report(if (total == 0) null else done.toFloat() / total, null)
        }
    }
}
