package com.allavel.launcher.core.tasks

import com.allavel.launcher.i18n.UiText

/** Mark a task finished with a [message] and an optional follow-up [action]. */
data class TaskDone(val message: UiText, val action: TaskAction? = null)
