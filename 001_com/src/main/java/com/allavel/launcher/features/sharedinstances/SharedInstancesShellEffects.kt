package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.ModpacksFeature
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Shell-wide shared-instance plumbing: `instance` deep links (`allavel://instance/<code>`)
 * become a pending join and open the Modpacks section; an unparseable link shows an error.
 */
@Composable
fun SharedInstancesShellEffects(context: FeatureContext) {
    val services = context.services
    // Keyed on Unit, the handler is registered once while these effects stay composed; the
    // disposer removes it again.
    DisposableEffect(Unit) {
        services.deepLinks.register("instance") { uri ->
            val code = SharedRules.parseCode(uri.toString())
            if (code == null) {
                services.notifier.error(UiText.of(SharedInstancesStrings.invalidCode))
            } else {
                services.sharedInstances.pendingJoin.value = code
                context.navigator.selectSection(ModpacksFeature.id)
            }
        }
        SharedInstancesShellDisposer(services)
    }
    // The join preview, the share dialog and the join guard, wherever the user is.
    SharedInstancesDialogs(context)
}

private class SharedInstancesShellDisposer(private val services: AppServices) : DisposableEffectResult {
    override fun dispose() {
        // Removes the "instance" deep-link handler when the effect is disposed.
        services.deepLinks.unregister("instance")
    }
}
