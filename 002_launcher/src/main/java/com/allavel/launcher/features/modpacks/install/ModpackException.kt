package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** Échec lors de l'installation d'une modpack. */
open class ModpackException(text: UiText, cause: Throwable? = null) :
    UserFacingException(text, cause)
