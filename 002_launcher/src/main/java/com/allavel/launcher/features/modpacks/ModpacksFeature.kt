package com.allavel.launcher.features.modpacks

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2 as FilledInventory2
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.allavel.launcher.features.curseforge.ui.CurseForgeShellEffects
import com.allavel.launcher.features.dropinstall.DropInstallHost
import com.allavel.launcher.features.modpacks.share.ShareClient
import com.allavel.launcher.features.modpacks.ui.ImportConfirmDialog
import com.allavel.launcher.features.sharedinstances.SharedInstancesShellEffects
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Modpack-uri: ecranul de modpack-uri (pornit pe tabul "Import").
 *  Si handlerul deep-link "share" + drop-install + efectele CurseForge si ale instantelor partajate.
 */
object ModpacksFeature : Feature {
    override val id = "modpacks"
    override val title = ModpacksStrings.title
    override val icon = Icons.Outlined.Inventory2
    override val selectedIcon = Icons.Filled.FilledInventory2
    override val order = 60

    @Composable
    override fun Content(context: FeatureContext) = ModpacksScreen(context, startTab = ModpacksTab.IMPORT)

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        val services = context.services
        val modpacks = services.modpacks
        // Inregistreaza deep link-ul "share" din shell + ridica dialogul de confirmare.
        DisposableEffect(Unit) {
            // Keyed on Unit, so the handler is registered once per entry into composition, not on
            // every recomposition.
            services.deepLinks.register("share") { uri ->
                val code = ShareClient.parseCode(uri.toString())
                if (code != null) {
                    // A valid code replaces any import already pending. An unparseable link leaves
                    // pending unchanged and only shows an error.
                    modpacks.pending.value = PendingImport.Share(code)
                } else {
                    services.notifier.error(UiText.of(ModpacksStrings.invalidCode))
                }
            }
            // Unregister on dispose so the "share" handler never outlives this composition.
            onDispose { services.deepLinks.unregister("share") }
        }
        DropInstallHost(context)
        // Dialogul global de confirmare import (vizibil oricand `pending` e setat).
        val pending by modpacks.pending.collectAsState()
        // Dismissing sets pending back to null, which removes the dialog on the next
        // recomposition.
        pending?.let { ImportConfirmDialog(context, it) { modpacks.pending.value = null } }
        CurseForgeShellEffects(context)
        SharedInstancesShellEffects(context)
    }
}
