package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.ModuleManifest

/** A dev consent prompt: the module's manifest, the newly added entries, and the action run on accept. */
class DevConsentRequest(
    val manifest: ModuleManifest,
    val added: Set<String>,
    val isLoad: Boolean = false,
    val onAccept: suspend () -> Unit,
)
