/*
 * Declares the settings hub's sections in display order, each with a deep-link id and a title
 * built when asked; each section's cards and the lookup from an id both derive from this list.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

enum class SettingsSection(
    val id: String,
    val title: () -> Tr,
) {
    APPEARANCE("appearance", { SettingsSectionStrings.appearance }),
    ACCOUNTS("accounts", { SettingsStrings.accounts }),
    GAME("game", { SettingsStrings.gameDefaults }),
    MODS_SERVERS("mods-servers", { SettingsSectionStrings.modsServers }),
    STORAGE("storage", { SettingsSectionStrings.storageImport }),
    PRIVACY("privacy", { SettingsSectionStrings.privacy }),
    BETA("beta", { BetaStrings.title }),
    ABOUT("about", { SettingsSectionStrings.aboutAdvanced }),
    ;

    /**
     * Rescans every card id on each read, keeping them in SettingsCardId order.
     */
    val cards: List<SettingsCardId> get() = SettingsCardId.entries.filter { it.section == this }

    companion object {
        /**
         * Null or unknown ids fall back to the first entry, so resolve("x") yields APPEARANCE.
         */
        fun resolve(id: String?): SettingsSection =
            entries.firstOrNull { it.id == id } ?: entries.first()
    }
}
