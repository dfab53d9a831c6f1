package com.allavel.launcher.core.net

/** Rewrites a download URL to a mirror endpoint, or null to keep the source URL. */
fun interface DownloadMirror {
    fun mirrorFor(request: DownloadRequest): String?
}
