package com.allavel.launcher.features.cloud.ui

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Carrega os loaders em paralelo num [coroutineScope]. Com `again = true`
 * cada um é recarregado ([Loader.load]); com `again = false` só é garantida
 * a carga ([Loader.ensureLoaded]).
 */
suspend fun loadTogether(
    again: Boolean,
    loadA: Loader<*>,
    loadB: Loader<*>,
) = coroutineScope {
    // Returns only after both finish; if one throws, coroutineScope cancels the other and
    // rethrows.
    launch { if (again) loadA.load() else loadA.ensureLoaded() }
    launch { if (again) loadB.load() else loadB.ensureLoaded() }
}
