package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Thrown when the pack changed.
 *
 * @property title The pack/instance title, formatted into [AiAssistStrings.packChanged].
 */
internal class PackChangedException(
    val title: String,
) : UserFacingException(UiText.of(AiAssistStrings.packChanged, title))
