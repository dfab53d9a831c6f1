package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Raised when the user tries to add a file classified **client-only**. A dedicated type
 * so the failure can be told apart from other failures. The message rides
 * [UserFacingException]'s i18n contract ([ServerModsStrings.clientOnlyRefused]), with
 * the mod's [title] as its argument.
 */
class ClientOnlyModException(title: String) :
    UserFacingException(UiText.of(ServerModsStrings.clientOnlyRefused, title))
