package com.allavel.launcher.features.modpacks

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import com.allavel.launcher.features.curseforge.ui.CurseForgeShellEffects
import com.allavel.launcher.features.modpacks.ui.ImportConfirmDialog
import com.allavel.launcher.features.sharedinstances.SharedInstancesShellEffects
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Shell feature for adding instances from modpacks. Besides its screen it hosts the
 * shell-wide `share` deep link, the drop-install host and the pending import dialogs.
 */
object ModpacksFeature : Feature {
    override val id: String = "modpacks"

    override val title = ModpacksStrings.title

    override val icon = Icons.Outlined.Inventory2
    override val selectedIcon = Icons.Filled.Inventory2
    override val order: Int = 60

    @Composable
    override fun Content(context: FeatureContext) {
        // Opening the feature directly shows the IMPORT tab with no instance.
        ModpacksScreen(context, ModpacksTab.IMPORT)
    }

    @Suppress("AutoboxingStateCreation")
    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // Share codes arriving through the `share` deep link become a pending import.
        val services = context.services
        val modpacks = services.modpacks
        // Keyed on Unit, the handler is registered once while these effects stay composed.
        // onDispose removes it again, so no handler outlives them.
        DisposableEffect(Unit) {
            services.deepLinks.register("share") { uri ->
                val code = com.allavel.launcher.features.modpacks.share.ShareClient.parseCode(
                    uri.toString()
                )
                // A valid code replaces any import already pending. An unparseable link only
                // raises an error notice.
                if (code != null) modpacks.pending.value = PendingImport.Share(
                    code
                ) else services.notifier.error(
                    com.allavel.launcher.i18n.UiText.of(
                        ModpacksStrings.invalidCode
                    )
                )
            }
            onDispose { services.deepLinks.unregister("share") }
        }

        com.allavel.launcher.features.dropinstall.DropInstallHost(context)

        // Confirm dialog for a pending import.
        val pi = modpacks.pending.collectAsState()
        val cur = pi.value
        // The dialog shows only while an import is pending. Dismissing it sets pending to null,
        // which hides it on the next recomposition.
        if (cur != null) ImportConfirmDialog(
            context, cur,
            onDismiss = { modpacks.pending.value = null })

        CurseForgeShellEffects(context)

        SharedInstancesShellEffects(context)
    }
}
