package com.allavel.launcher.features.trash

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.CoroutineScope

/**
 * Restore a trashed entry and report the result through the notifier.
 */
class TrashRestoreClick(
    private val services: AppServices, private val trash: LauncherTrash, private val entry: TrashEntry,
    private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val reload: MutableState<Int>
) : () -> Unit {
    /**
     * Runs through runTrashAction with scope, busy and reload rather than calling restore
     * directly.
     */
    override fun invoke() = runTrashAction(scope, services, busy, reload) {
        // Whatever restore returns is passed straight to the notifier as info.
        services.notifier.info(trash.restore(entry))
    }
}
