package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices

/**
 * An id is accepted only while instances has an entry for it.
 */
val AppServices.launchLinks: LaunchLinks
    get() = feature(LaunchLinks::class) { LaunchLinks { id -> instances[id] != null } }
