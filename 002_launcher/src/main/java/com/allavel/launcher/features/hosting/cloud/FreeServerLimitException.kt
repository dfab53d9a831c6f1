package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** The account is already at the Free Cloud limit; carries the server's reason. */
class FreeServerLimitException(val serverMessage: String) : UserFacingException(UiText.of(HostingStrings.freeLimit))
