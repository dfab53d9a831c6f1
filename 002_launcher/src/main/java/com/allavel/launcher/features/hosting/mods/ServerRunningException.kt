package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Thrown when a server's mods would be changed while it is running; the message asks the user to
 * stop the server first.
 */
class ServerRunningException : UserFacingException(UiText.of(ServerModsStrings.stopFirst))
