/*
 * Builds a user-facing error from a byte count, shown in whole megabytes beside a fixed 50.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Integer division truncates, so 75,000,000 bytes shows as 71.
 */
class SharedTooLargeException(val bytes: Long) : UserFacingException(
    UiText.of(SharedInstancesStrings.tooLarge, bytes / (1024 * 1024), 50L),
)
