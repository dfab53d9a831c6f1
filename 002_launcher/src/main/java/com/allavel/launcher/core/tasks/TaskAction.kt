package com.allavel.launcher.core.tasks

import com.allavel.launcher.i18n.UiText

/** A follow-up action offered on a finished task (e.g. open an instance). */
sealed interface TaskAction {
    /**
     * Each action carries its own label, so callers need no per-kind text.
     */
    val label: UiText

    data class OpenInstance(val instanceId: String, override val label: UiText) : TaskAction
}
