package com.allavel.launcher.features.modpacks.mrpack

import com.allavel.launcher.features.modpacks.install.ModpackException
import com.allavel.launcher.i18n.UiText

/**
 * Error al procesar un .mrpack, con su mensaje como UiText.
 */
class MrpackException(
    text: UiText,
    cause: Throwable? = null,
) : ModpackException(text, cause)
