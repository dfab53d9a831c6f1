package com.allavel.launcher.features.cloud.ui

import com.allavel.launcher.core.Notifier
import kotlinx.coroutines.CoroutineScope

// Runs the action and shows its result through the notifier.
internal fun actionRunnerTask(notifier: Notifier, block: suspend () -> ActionResult): suspend CoroutineScope.() -> Unit = {
    showResult(notifier, block())
}
