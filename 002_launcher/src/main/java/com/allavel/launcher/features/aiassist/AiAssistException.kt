package com.allavel.launcher.features.aiassist

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** Error funcional con texto localizado para la UI; `code` para la lógica. */
class AiAssistException(
    text: UiText,
    val code: String? = null,
) : UserFacingException(text)
