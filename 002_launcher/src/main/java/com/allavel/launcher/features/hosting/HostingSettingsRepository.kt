package com.allavel.launcher.features.hosting

import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.hosting.tunnel.TunnelNames
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages the hosting configuration, persisted as JSON through a [JsonFileStore].
 */
class HostingSettingsRepository(file: Path) {

    private val store = JsonFileStore(file, HostingSettings.serializer()) { HostingSettings() }

    val state: StateFlow<HostingSettings> = store.state

    val current: HostingSettings
        get() = store.value

    fun update(transform: (HostingSettings) -> HostingSettings) = store.update(transform)

    /**
     * Runs after store is initialised because init blocks follow declaration order; placed above
     * it, store would still be null.
     */
    init {
        // Upgrade: a stored legacy relay is cleared so the install no longer dials it.
        if (TunnelNames.isLegacyRelay(store.value.relay)) {
            // An empty relay reads as not entered yet.
            store.update { it.copy(relay = "") }
        }
    }
}
