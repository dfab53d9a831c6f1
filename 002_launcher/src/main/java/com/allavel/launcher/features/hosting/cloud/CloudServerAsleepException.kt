package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

// Raised when the hosted server is asleep.
class CloudServerAsleepException : UserFacingException(UiText.of(HostingStrings.cloudAsleep))
