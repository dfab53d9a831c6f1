package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

/**
 * Feature keys the Android client may report in the `features` map of a
 * [UsageBody].
 */
@Serializable
enum class UsageFeature {
    /**
     * These names become map keys verbatim; renaming one changes the reported key.
     */
    client,
    discover,
    friends,
    home,
    hosting,
    library,
    modpacks,
    modules,
    servers,
    settings,
    skins,
    stats,
}
