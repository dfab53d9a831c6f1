/*
 * Hands one file path to a manual download request by wrapping it in a one-element list for offer.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.features.curseforge.pack.ManualDownloadRequest

import java.nio.file.Path

internal suspend fun offerDownloadPath(
    request: ManualDownloadRequest,
    path: Path,
) {
    request.offer(listOf(path))
}
