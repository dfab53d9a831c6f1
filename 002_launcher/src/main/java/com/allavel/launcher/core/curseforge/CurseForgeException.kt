package com.allavel.launcher.core.curseforge

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * A [UserFacingException] thrown by CurseForge-facing operations, carrying a short [code]
 * and the HTTP [status] so UI can branch on it (e.g. [NOT_CONFIGURED]) without parsing messages.
 */
class CurseForgeException(
    val code: String,
    val status: Int,
    text: UiText,
    cause: Throwable? = null,
) : UserFacingException(text, cause) {
    /** True when [code] is [NOT_CONFIGURED]. */
    val notConfigured: Boolean get() = code == NOT_CONFIGURED

    /**
     * UI code should compare code against these constants rather than against message text.
     */
    companion object {
        /** Code for the "not configured" path. */
        const val NOT_CONFIGURED = "curseforge_not_configured"
    }
}
