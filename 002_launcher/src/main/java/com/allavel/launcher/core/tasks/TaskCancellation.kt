package com.allavel.launcher.core.tasks

import com.allavel.launcher.i18n.UiText

/** Marks a task cancellation; [uiText] describes it to the user. */
interface TaskCancellation {
    /**
     * Implementers supply only this text; the interface holds no other cancellation state.
     */
    val uiText: UiText
}
