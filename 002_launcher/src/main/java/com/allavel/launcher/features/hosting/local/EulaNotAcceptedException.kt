/*
 * Signals that the EULA was not accepted, carrying a localized message meant for the user.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

class EulaNotAcceptedException : UserFacingException(UiText.of(HostingStrings.eulaRequired))
