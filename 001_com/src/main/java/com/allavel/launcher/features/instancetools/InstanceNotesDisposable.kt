package com.allavel.launcher.features.instancetools

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.InstanceNotes

/**
 * On disposal, stores the latest notes text when its cleaned form differs
 * from the notes the instance currently has.
 */
class InstanceNotesDisposable(
    private val instances: InstanceManager,
    private val instance: Instance,
    private val latestDelegate: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null when the instance no longer exists; then nothing is stored.
        val current = instances.get(instance.id)
        // Compares against freshly loaded notes, not the captured instance, which may be stale.
        val dirty = current != null &&
            current.notes != InstanceNotes.clean(latestDelegate.value)
        if (dirty) instances.setNotes(instance.id, latestDelegate.value)
    }
}
