package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * A version string that was rejected. Only its first 40 characters are shown in the message.
 */
class BadVersionException(version: String) : UserFacingException(
    UiText.of(PluginStrings.badVersion, version.take(40)),
)
