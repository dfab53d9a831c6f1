package com.allavel.launcher.features.cloud.ui

import kotlinx.coroutines.CoroutineScope

// Forces a fresh load when `again` is set, otherwise loads only if nothing has loaded yet.
internal fun loadTogetherAction(again: Boolean, loader: Loader<*>): suspend CoroutineScope.() -> Unit = {
    if (again) {
        // Fetches even after a success; ensureLoaded skips once any load has finished.
        loader.load()
    } else {
        loader.ensureLoaded()
    }
}
