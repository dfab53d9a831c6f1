package com.allavel.launcher.core.tasks

import com.allavel.launcher.i18n.UiText

/** A streaming progress reporter; [fraction] and [stage] may be null. */
fun interface TaskProgress {
    /**
     * As a fun interface, any lambda taking fraction and stage can serve as reporter.
     */
    fun report(fraction: Float?, stage: UiText?)

    /** Reports a new [stage] with no fraction. */
    fun stage(stage: UiText) = report(null, stage)
}
