/*
 * Fetches content updates for the culprits of a found bisect result, stores them in Compose state
 * and notifies the user when there are none or the lookup fails.
 */
package com.allavel.launcher.features.testlab.bisect

import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.testlab.TestLab
import com.allavel.launcher.features.testlab.TestLabStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/** Looks up updates for the culprits of a found conflict and reports when there are none. */
suspend fun checkUpdates(
    lab: TestLab,
    instance: Instance,
    r: BisectResult,
    services: AppServices,
    names: List<String>,
    updatesState: MutableState<List<ContentUpdate>?>,
    checkingState: MutableState<Boolean>,
) {
    try {
        // The result must be Found: any other result throws at the cast, and the catch below
        // reports it.
        val found = lab.updatesFor(instance, (r as BisectResult.Found).culprits)
        updatesState.value = found
        // A null list counts as no updates, the same as an empty one.
        if (updatesState.value.isNullOrEmpty()) {
            services.notifier.info(UiText.of(TestLabStrings.noUpdateFound, names.joinToString()))
        }
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    } finally {
        // Kept in finally so that the checking flag is cleared after both success and failure.
        checkingState.value = false
    }
}
