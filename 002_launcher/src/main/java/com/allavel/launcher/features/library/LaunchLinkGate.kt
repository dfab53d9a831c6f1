package com.allavel.launcher.features.library

import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Checks `allavel://launch/<id>` links before anything starts: a link never launches by itself,
 * it only raises [prompt], which the shell answers with a confirmation dialog.
 *
 * [exists] reports whether an instance id is known.
 */
class LaunchLinkGate(private val exists: (String) -> Boolean) {
    sealed interface Decision {
        /** The link names no instance id. */
        data object Ignored : Decision

        /** The id has the right shape but no instance has it. */
        data object Unknown : Decision

        /** The instance exists; [prompt] now holds its id. */
        data class Confirm(val instanceId: String) : Decision
    }

    private val _prompt = MutableStateFlow<String?>(null)

    /** The id of the instance waiting for the user's confirmation, or null. */
    val prompt: StateFlow<String?> = _prompt.asStateFlow()

    fun decide(uri: URI): Decision {
        val id = InstanceShortcuts.instanceIdOf(uri.path) ?: return Decision.Ignored
        if (!exists(id)) return Decision.Unknown
        _prompt.value = id
        return Decision.Confirm(id)
    }

    /** The confirmation was answered (started or declined): the prompt closes. */
    fun answered() {
        _prompt.value = null
    }
}
