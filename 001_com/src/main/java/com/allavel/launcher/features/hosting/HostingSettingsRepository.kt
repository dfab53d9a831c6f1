/*
 * Keeps HostingSettings in a JSON file store at the given path, with default-constructed settings
 * as the fallback, and clears a relay URL that TunnelNames marks as legacy. Callers read the
 * settings through state or current and change them with update.
 */
package com.allavel.launcher.features.hosting

import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.hosting.tunnel.TunnelNames
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

class HostingSettingsRepository(file: Path) {
    private val store = JsonFileStore(
        file,
        HostingSettings.serializer(),
        default = ::HostingSettings,
    )

    init {
        // Un ancien relais par défaut est encore enregistré : on vide l'URL.
        if (TunnelNames.isLegacyRelay(store.value.relay)) {
            // This runs in the constructor, so the cleared relay is already stored before any
            // caller reads state or current.
            store.update { it.copy(relay = "") }
        }
    }

    val state: StateFlow<HostingSettings> = store.state

    val current: HostingSettings get() = store.value

    fun update(transform: (HostingSettings) -> HostingSettings) = store.update(transform)
}
