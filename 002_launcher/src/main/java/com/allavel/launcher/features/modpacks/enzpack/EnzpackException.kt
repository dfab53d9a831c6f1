package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.features.modpacks.install.ModpackException
import com.allavel.launcher.i18n.UiText

/** A malformed, unsupported, or failed `.enzpack` (validation, verify, or export problem). */
class EnzpackException(
    text: UiText,
    cause: Throwable? = null,
) : ModpackException(text, cause)
