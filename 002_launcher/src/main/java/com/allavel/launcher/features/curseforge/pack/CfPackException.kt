package com.allavel.launcher.features.curseforge.pack

import com.allavel.launcher.features.modpacks.install.ModpackException
import com.allavel.launcher.i18n.UiText

/** Erreur liée à un paquet CurseForge. */
open class CfPackException(text: UiText, cause: Throwable? = null) : ModpackException(text, cause)
