package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadRequest
import kotlin.Pair
import java.nio.file.Files

// Creates the parent directory of every staged download target.
private suspend fun createStagingParents(staged: List<Pair<PlanItem, DownloadRequest>>) {
    // createDirectories accepts existing directories, so targets sharing a parent do not fail.
    staged.forEach { (_, request) ->
        Files.createDirectories(request.target.parent)
    }
}
