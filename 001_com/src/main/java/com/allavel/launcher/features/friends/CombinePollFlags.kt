package com.allavel.launcher.features.friends

/**
 * Folds the three polling inputs into an (active, visible) pair.
 */
internal fun combinePollFlags(dataReady: Boolean, enabledInitialized: Boolean, visible: Boolean): Pair<Boolean, Boolean> =
    (dataReady && enabledInitialized) to visible
