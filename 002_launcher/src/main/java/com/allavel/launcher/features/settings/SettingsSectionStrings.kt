/*
 * Holds English and Spanish label pairs for the settings hub: the section titles used by
 * SettingsSection, plus search, no-match and beta-filter text.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

object SettingsSectionStrings {
    val appearance = Tr("Appearance and accessibility", "Apariencia y accesibilidad")
    val modsServers = Tr("Mods and servers", "Mods y servidores")
    val storageImport = Tr("Storage and import", "Almacenamiento e importación")
    val privacy = Tr("Privacy and safety", "Privacidad y seguridad")
    val aboutAdvanced = Tr("About and advanced", "Acerca de y avanzado")
    val searchHint = Tr("Search settings", "Buscar en los ajustes")
    /**
     * Contains one %s slot, so formatting it needs exactly one argument.
     */
    val noMatch = Tr("No settings match \"%s\".", "Ningún ajuste coincide con \"%s\".")
    val filterBeta = Tr("Filter beta features", "Filtrar funciones beta")
}
