package com.allavel.launcher.features.storage

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText

/** Measures disk usage for the current instances, reporting progress with the category being measured. */
internal class StorageServiceScanResult(
    private val service: StorageService,
    private val progress: TaskProgress,
) {
    /**
     * A total of zero reports null progress instead of dividing by zero. A null category reports
     * progress with no label.
     */
    suspend operator fun invoke(): StorageReport =
        StorageScanner.scan(
            service.layout,
            service.services.instances.state.value.instances,
        ) { done, total, category ->
            progress.report(
                if (total == 0) null else done.toFloat() / total,
                category?.let { UiText.of(StorageStrings.categoryTitle(it)) },
            )
        }
}
