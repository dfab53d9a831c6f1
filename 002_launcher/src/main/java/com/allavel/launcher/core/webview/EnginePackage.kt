package com.allavel.launcher.core.webview

/** One downloadable KCEF runtime. [sha512] is lowercase hex; [size] is the download size in bytes. */
data class EnginePackage(
    val url: String,
    val sha512: String,
    val size: Long,
) {
    /** e.g. `jbr_jcef-17.0.14-linux-x64-b1367.22.tar.gz`. */
    val fileName: String get() = url.substringAfterLast('/')
}
