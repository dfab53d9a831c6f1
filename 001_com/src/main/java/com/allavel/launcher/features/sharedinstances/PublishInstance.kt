package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/**
 * Publishes [instance] as a new shared version. On success the owner view is
 * refreshed and [onDismiss] is called; on failure the error is placed in
 * [error]. [busy] is cleared in every case.
 */
private suspend fun publishInstance(
    shared: SharedInstances,
    instance: Instance,
    folders: SnapshotStateList<String>,
    services: AppServices,
    onDismiss: () -> Unit,
    changelog: MutableState<String>,
    categories: SnapshotStateList<String>,
    beta: MutableState<Boolean>,
    error: MutableState<UiText?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Categories keep SharedRules.CATEGORIES order, and selected entries not in that list are
        // dropped. folders is copied, so later edits to the list don't change this request.
        val version = shared.publish(
            instance.id,
            changelog.value,
            SharedRules.CATEGORIES.filter { it in categories },
            folders.toList(),
            beta.value,
        )
        services.notifier.info(
            UiText.of(SharedInstancesStrings.published, version.version),
        )
        // Reload the owner data for this instance so the new version shows up.
        shared.refreshOwner(instance.id)
        // If refreshOwner throws, the dialog stays open showing the error even though the version
        // was already published.
        onDismiss()
    } catch (e: Throwable) {
        error.value = e.toUiText()
    } finally {
        busy.value = false
    }
}
