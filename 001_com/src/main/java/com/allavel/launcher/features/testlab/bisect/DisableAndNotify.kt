/*
 * Disables the culprits of a found bisect result in the real instance, then sets the disabled flag
 * and notifies the user, or reports the error instead.
 */
package com.allavel.launcher.features.testlab.bisect

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.testlab.TestLab
import com.allavel.launcher.features.testlab.TestLabStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/** Disables the culprits of a found conflict in the real instance and reports the result. */
suspend fun disableAndNotify(
    services: AppServices,
    names: List<String>,
    instance: Instance,
    lab: TestLab,
    r: BisectResult,
    disabledState: MutableState<Boolean>,
) {
    try {
        lab.disableCulprits(instance, r)
        // Set only after disableCulprits returns, so a failed disable leaves the flag unchanged.
        disabledState.value = true
        services.notifier.info(UiText.of(TestLabStrings.disabledInReal, names.joinToString(), instance.name))
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    }
}
