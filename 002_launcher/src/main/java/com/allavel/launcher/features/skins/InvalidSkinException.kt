package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** La imagen candidata no es una skin válida. Lleva un [UiText] localizable. */
class InvalidSkinException(text: UiText) : UserFacingException(text)
