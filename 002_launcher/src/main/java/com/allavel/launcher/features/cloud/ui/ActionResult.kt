package com.allavel.launcher.features.cloud.ui

import com.allavel.launcher.i18n.UiText

/** Result of an action: [Done] with an optional message, or [Error] with the failure. */
sealed interface ActionResult {
    /**
     * A null message means the action finished with nothing to show.
     */
    data class Done(val message: UiText?) : ActionResult
    data class Error(val error: Throwable) : ActionResult
}
