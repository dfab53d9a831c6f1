/*
 * Runs one upgrade check for a file while holding a permit from the shared semaphore, so the
 * caller limits how many checks run at once, and then reports progress.
 */
package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun VersionUpgrade.checkFileUpgrade(
    file: ContentFile,
    instance: Instance,
    limit: Semaphore,
    onProgress: (Int, Int) -> Unit,
    done: AtomicInteger,
    files: List<ContentFile>,
): UpgradeItem = limit.withPermit {
    val item = checkOne(file, instance)
    // incrementAndGet returns the new shared count, so if the third check finishes it reports (3,
    // files.size).
    onProgress(done.incrementAndGet(), files.size)
    item
}
