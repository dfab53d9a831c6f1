package com.allavel.launcher.core.tasks

import com.allavel.launcher.i18n.UiText

/**
 * One piece of background work, with optional progress.
 *
 * @property key id of the task.
 * @property group short category label.
 * @property title the task text.
 * @property fraction 0..1 progress, or null when the amount of work is unknown.
 * @property stage short live detail, or null.
 */
data class BackgroundTask(
    val key: String,
    val group: String,
    val title: UiText,
    val fraction: Float? = null,
    val stage: UiText? = null,
)
