package com.allavel.launcher.features.modules.runtime

import com.allavel.launcher.i18n.UiText

/**
 * What a module asked for — shown to the user for confirmation.
 * [items] lists what the action affects.
 */
data class ConfirmRequest(
    val moduleId: String,
    val moduleName: String,
    /** Permission being requested. */
    val permission: String,
    val action: UiText,
    val items: List<UiText> = emptyList(),
)
