package com.allavel.launcher.features.perf

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

/** Whether the health badges beta feature is turned on. */
private object HealthBadgeSetting {
    /**
     * Uses the shared beta-feature check, so badges follow the common enablement rule.
     */
    fun isHealthBadgeEnabled(settings: LauncherSettings): Boolean =
        isEnabled(
            settings,
            BetaFeature.HEALTH_BADGES,
        )
}
