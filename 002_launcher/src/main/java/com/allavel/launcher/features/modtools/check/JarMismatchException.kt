package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** Raised when a JAR does not match. */
internal class JarMismatchException(text: UiText) : UserFacingException(text)
