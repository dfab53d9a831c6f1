package com.allavel.launcher.features.bulk

import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the chosen pack file to every instance in [ids] off the main thread,
 * then reports the result, or shows the error.
 */
internal suspend fun addBulkPack(
    bulk: BulkActions,
    ids: List<String>,
    file: Path,
    packKind: MutableState<ContentKind>,
    services: AppServices,
) {
    // A failure from addFile, even one thrown on the IO thread, is shown through the notifier
    // instead of propagating to the caller.
    val result = runCatching {
        // The pack kind is read once, when the copy starts.
        withContext(Dispatchers.IO) { bulk.addFile(ids, packKind.value, file) }
    }
    result.onSuccess {
        bulkActionsDialogReport(services, it)
    }
    result.onFailure { services.notifier.error(it.toUiText()) }
}
