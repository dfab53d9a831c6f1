package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadRequest
import java.nio.file.Path
import kotlin.Pair

private suspend fun verifyStaged(
    staged: List<Pair<PlanItem, DownloadRequest>>,
    verify: (PlanItem, Path) -> Unit,
) {
    // Runs in list order; a throw from verify skips the remaining items.
    staged.forEach { (item, request) -> verify(item, request.target) }
}
