package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** Rejection of a file larger than [limit] bytes; the message shows the limit in MiB. */
class CloudFileTooLargeException(val limit: Long) :
    UserFacingException(UiText.of(HostingStrings.cloudFileTooLarge, limit / MiB)) {
    /**
     * Integer division truncates, so a limit of 1_572_864 bytes (1.5 MiB) shows as 1.
     */
    companion object { private const val MiB = 1024L * 1024L }
}
