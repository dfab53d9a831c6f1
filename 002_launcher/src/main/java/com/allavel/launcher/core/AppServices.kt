package com.allavel.launcher.core

import androidx.compose.runtime.staticCompositionLocalOf
import org.slf4j.Logger

/**
 * Reading this with no provider in scope throws instead of using a default.
 */
val LocalAppServices = staticCompositionLocalOf<AppServices> { error("AppServices not provided") }

/**
 * Runs ordered start-up steps, isolating each: a failing step is logged and the remaining steps
 * still run. Returns the names of the failed steps.
 */
fun runStartupSteps(
    log: Logger,
    vararg steps: Pair<String, () -> Unit>,
): List<String> =
    steps.mapNotNull { (name, block) ->
        runCatching(block).exceptionOrNull()?.let {
            // Only the name enters the result; the exception itself is just logged.
            log.error("Start-up step failed: {}", name, it); name
        }
    }
