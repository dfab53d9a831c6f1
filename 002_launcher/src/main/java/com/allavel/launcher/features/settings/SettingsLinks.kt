package com.allavel.launcher.features.settings

/** Section ids used as deep links into the settings hub. */
object SettingsLinks {
    val UPDATE: String = SettingsSection.ABOUT.id
    val ACCOUNTS: String = SettingsSection.ACCOUNTS.id
    val PRIVACY: String = SettingsSection.PRIVACY.id
    /**
     * This is derived from the card's section, so the link follows CONTROLLER if that card moves.
     */
    val SHORTCUTS: String = SettingsCardId.CONTROLLER.section.id
}
