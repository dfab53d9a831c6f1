@file:JvmName("LiteModeKt")

package com.allavel.launcher.features.modsets

import com.allavel.launcher.core.AppServices

/** Lite mode wired to this app's instances, content and launcher. */
val AppServices.liteMode: LiteMode
    get() = feature(LiteMode::class) {
        LiteMode(
            gameDir = instances::gameDir,
            content = { content },
            isRunning = { it in launcher.running.value },
        )
    }
