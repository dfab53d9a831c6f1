package com.allavel.launcher.features.importer

import com.allavel.launcher.features.servers.nbt.SavedServer
import com.allavel.launcher.i18n.UiText

import java.nio.file.Path

/** Was der Nutzer auswählt bzw. aus der Erkennung übernommen wird. */
data class MigrationPlan(
    val instances: List<InstanceChoice> = emptyList(),
    val settings: FoundSettings? = null,
    val settingsFrom: ExternalLauncher? = null,
    val javaPath: Path? = null,
    val skins: List<FoundSkin> = emptyList(),
    val extraServers: List<SavedServer> = emptyList(),
    val notImportedAccounts: List<Pair<ExternalLauncher, FoundAccount>> = emptyList(),
    /** Hinweise zur Quelle, jeweils mit dem Launcher, von dem sie stammen. */
    val notes: List<Pair<ExternalLauncher, UiText>> = emptyList(),
)
