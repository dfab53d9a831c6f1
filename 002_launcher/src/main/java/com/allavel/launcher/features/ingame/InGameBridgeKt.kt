@file:JvmName("InGameBridgeKt")

package com.allavel.launcher.features.ingame

import com.allavel.launcher.core.AppServices

/** The single in-game session bridge, registered as a feature of [AppServices]. */
val AppServices.inGame: InGameBridge
    get() = feature(InGameBridge::class) { InGameBridge(this) }
