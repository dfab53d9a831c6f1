@file:JvmName("InstanceToolsKt")

package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.InstanceNotes

/**
 * User notes, stored cleaned by [InstanceNotes.clean]. The instance is left
 * as it is when the cleaned text equals the stored notes.
 */
fun InstanceManager.setNotes(id: String, text: String): Instance {
    // Comparison uses the cleaned form, so input that cleans to the stored notes changes nothing.
    val clean = InstanceNotes.clean(text)
    // When unchanged, the same object goes back to update rather than a copy.
    return update(id) { if (it.notes == clean) it else it.copy(notes = clean) }
}

/**
 * The account this instance launches as, independent of the active account:
 * null follows the active one, an id pins it.
 */
fun InstanceManager.setLaunchAccount(id: String, accountId: String?): Instance =
    update(id) { it.copy(launchAccountId = accountId) }

val AppServices.instanceTools: InstanceTools
    get() = feature(InstanceTools::class) {
        // Templates get content as a lambda, so it is read at each call, not captured here.
        InstanceTools(
            instances = instances,
            tasks = tasks,
            templates = InstanceTemplates(paths, instances, { content }, trash, tasks),
        )
    }
