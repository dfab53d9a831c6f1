package com.allavel.launcher.ui.shell

import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

/** Whether this section should be shown right now: sections without a beta flag are
 *  always shown, the others only while their beta feature is enabled. */
fun Feature.isShown(settings: LauncherSettings): Boolean =
    beta?.let { settings.isEnabled(it) } ?: true
