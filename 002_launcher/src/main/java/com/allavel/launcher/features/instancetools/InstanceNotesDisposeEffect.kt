package com.allavel.launcher.features.instancetools

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.InstanceNotes

/**
 * Saves the latest notes when the effect is disposed, if they differ from
 * what the instance currently has stored.
 */
internal class InstanceNotesDisposeEffect(
    private val instances: InstanceManager,
    private val instance: Instance,
    private val latestDelegate: State<String>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the last edit is kept even without an explicit
     * save.
     */
    override fun dispose() {
        // Nothing to save if the instance no longer exists.
        val current = instances.get(instance.id) ?: return
        // Comparing the cleaned value skips a write when the edit only differs in what clean
        // removes.
        if (current.notes != InstanceNotes.clean(latestDelegate.value)) {
            setNotes(instances, instance.id, latestDelegate.value)
        }
    }
}
