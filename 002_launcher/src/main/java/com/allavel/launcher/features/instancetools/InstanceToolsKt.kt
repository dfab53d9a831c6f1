@file:JvmName("InstanceToolsKt")

package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.InstanceNotes

/**
 * The [InstanceTools] feature of the app services, created on first use.
 */
val AppServices.instanceTools: InstanceTools
    get() = feature(InstanceTools::class) {
        // content is passed as a lambda, so it is read when the templates call it, not when they
        // are constructed.
        InstanceTools(instances, tasks, InstanceTemplates(paths, instances, { content }, trash, tasks))
    }

/**
 * Updates the optional note of an instance. The text is cleaned up on
 * the way in ([InstanceNotes.clean]); an unchanged note returns the
 * instance untouched.
 */
fun InstanceManager.setNotes(id: String, text: String): Instance {
    val clean = InstanceNotes.clean(text)
    // The comparison uses the cleaned text, so input that differs only in what clean removes
    // leaves the instance unchanged.
    return update(id) { if (it.notes == clean) it else it.copy(notes = clean) }
}

/**
 * Assigns (or replaces, or clears with `null`) the account bound to the instance.
 */
fun InstanceManager.setLaunchAccount(id: String, accountId: String?): Instance =
    update(id) {
        it.copy(
            launchAccountId = accountId,
        )
    }
