/*
 * Sends the share form's state to the service and copies the resulting link. Any failure goes into
 * the error state, and busy is cleared on every path.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun submitShareSetup(
    services: AppServices,
    instance: Instance,
    selectedFriends: SnapshotStateList<String>,
    folders: SnapshotStateList<String>,
    access: MutableState<String>,
    allFriends: MutableState<Boolean>,
    categories: SnapshotStateList<String>,
    error: MutableState<UiText?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Selected categories are reordered to SharedRules.CATEGORIES order, and unknown entries
        // are dropped. The friend and folder lists are copied with toList.
        val created = services.sharedInstances.share(
            instanceId = instance.id,
            access = access.value,
            friends = selectedFriends.toList(),
            allFriends = allFriends.value,
            categories = SharedRules.CATEGORIES.filter { it in categories },
            folders = folders.toList(),
        )
        copyShareLink(services, SharedRules.webUrl(created.code, created.url))
    } catch (e: Throwable) {
        // Failures from either the share call or copying the link are shown here.
        error.value = e.toUiText()
    } finally {
        busy.value = false
    }
}
