package com.allavel.launcher.features.bulk

import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds [file] to the instances in [ids] on the IO dispatcher, then reports the result
 * or shows the error.
 */
suspend fun addBulkFiles(
    bulk: BulkActions,
    ids: List<String>,
    file: Path,
    packKind: MutableState<ContentKind>,
    services: AppServices,
) {
    // Any exception thrown while adding goes to the notifier instead of propagating.
    runCatching {
        // The pack kind is read once here, so later changes don't affect this add.
        withContext(Dispatchers.IO) { bulk.addFile(ids, packKind.value, file) }
    }
        .onSuccess { bulkActionsDialogReport(services, it) }
        .onFailure { services.notifier.error(it.toUiText()) }
}
