package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Cloud access has not been enabled for the account. The launcher surfaces its own
 * localized guidance message.
 */
internal class CloudAccessNotEnabledException : UserFacingException(
    UiText.of(HostingStrings.cloudAccessNotEnabled),
)
