/*
 * Starts one async check for each file inside a coroutine scope and waits for all of them, so the
 * results keep the order of the input files.
 */
package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicInteger

private suspend fun VersionUpgrade.checkItems(
    files: List<ContentFile>,
    limit: Semaphore,
    target: Instance,
    onProgress: (Int, Int) -> Unit,
    done: AtomicInteger,
): List<UpgradeItem> = coroutineScope {
    // If any check throws, coroutineScope cancels the other checks and rethrows. The shared
    // semaphore, not map, limits how many run at once.
    files.map { file -> async { checkFileUpgrade(file, target, limit, onProgress, done, files) } }.awaitAll()
}
