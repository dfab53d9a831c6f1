package com.allavel.launcher.features.cloud.ui

import com.allavel.launcher.core.Notifier

/** Runs [block] and shows its [ActionResult] through [notifier]. */
internal suspend fun runAndShowResult(notifier: Notifier, block: suspend () -> ActionResult) =
    showResult(notifier, block())
