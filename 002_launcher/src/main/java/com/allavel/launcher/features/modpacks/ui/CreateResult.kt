/*
 * Carries a file path, a UiText message and a shareable flag together as one value.
 */
package com.allavel.launcher.features.modpacks.ui

import com.allavel.launcher.i18n.UiText

import java.nio.file.Path

internal data class CreateResult(
    val file: Path,
    val text: UiText,
    val shareable: Boolean,
)
