package com.allavel.launcher.core.net

suspend fun ImageCache.sharedLoad(
    key: String,
    load: suspend () -> CachedImage?,
): CachedImage? {
    // The in-flight entry is removed even when load throws or returns null, so later calls can
    // retry.
    try {
        return load()?.also { memory.set(key, it) }
    } finally {
        inFlight.remove(key)
    }
}
