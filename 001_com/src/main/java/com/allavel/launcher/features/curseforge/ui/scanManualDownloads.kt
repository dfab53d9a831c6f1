/*
 * Suspending wrapper that asks a manual download request to scan its downloads.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.features.curseforge.pack.ManualDownloadRequest

internal suspend fun scanManualDownloads(request: ManualDownloadRequest) {
    request.scanDownloads()
}
