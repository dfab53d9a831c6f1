package com.allavel.launcher.features.modsets

import com.allavel.launcher.core.AppServices

/**
 * AppServices ⇄ lite mode. A feature não conhece o launcher — só recebe o
 * predicado de "está a correr".
 */
val AppServices.liteMode: LiteMode
    get() = feature(LiteMode::class) {
        // Lambdas read content and the running set on each call, not once at creation.
        LiteMode(
            instances::gameDir,
            { content },
            { id -> id in launcher.running.value },
        )
    }
