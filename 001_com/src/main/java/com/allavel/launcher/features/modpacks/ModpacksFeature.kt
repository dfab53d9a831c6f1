/*
 * Registers the modpacks section in the shell and draws its screen. ShellEffects runs for the
 * whole shell. It turns `share` deep links into a pending import held in the modpacks service and
 * shows a confirm dialog while one is pending. It also hosts the drop-install, CurseForge and
 * shared-instance effects. ModpacksScreen keeps the selected tab and a chosen share file in
 * remembered state, so a pack made on the Create tab can be handed straight to the Share tab. The
 * Browse button seeds Discover's search models with the modpack type before switching to that
 * section.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.features.aiassist.pack.AiPackBuilderEntry
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.discover.DiscoverFeature
import com.allavel.launcher.features.discover.discover
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.modpacks.ui.CreatePanel
import com.allavel.launcher.features.modpacks.ui.ImportPanel
import com.allavel.launcher.features.modpacks.ui.SharePanel
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.ScrollableTabStrip
import com.allavel.launcher.ui.components.StripTab
import com.allavel.launcher.ui.components.pageWidth
import java.nio.file.Path

/**
 * Shell feature for adding instances from modpacks. Besides its screen it hosts the
 * shell-wide `share` deep link, the drop-install host and the pending import dialogs.
 */
object ModpacksFeature : Feature {
    /**
     * ModpacksDestination reuses this id as its featureId, which links those destinations to this
     * feature.
     */
    override val id: String = "modpacks"

    override val title = ModpacksStrings.title

    override val icon = Icons.Outlined.Inventory2
    override val selectedIcon = Icons.Filled.Inventory2
    override val order: Int = 60

    @Composable
    override fun Content(context: FeatureContext) {
        // The plain section opens on the Import tab with no instance preselected.
        ModpacksScreen(context, ModpacksTab.IMPORT)
    }

    @Suppress("AutoboxingStateCreation")
    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // Share codes arriving through the `share` deep link become a pending import.
        val services = context.services
        val modpacks = services.modpacks
        // Keyed on Unit, so the handler is registered once when the effect enters composition and
        // stays until it leaves.
        DisposableEffect(Unit) {
            services.deepLinks.register("share") { uri ->
                val code = com.allavel.launcher.features.modpacks.share.ShareClient.parseCode(
                    uri.toString()
                )
                // A parsed code replaces any import already pending. A link that does not parse
                // only shows an error and leaves the pending value unchanged.
                if (code != null) modpacks.pending.value = PendingImport.Share(
                    code
                ) else services.notifier.error(
                    com.allavel.launcher.i18n.UiText.of(
                        ModpacksStrings.invalidCode
                    )
                )
            }
            // Unregistering on dispose stops the handler from outliving this composition.
            onDispose { services.deepLinks.unregister("share") }
        }

        com.allavel.launcher.features.dropinstall.DropInstallHost(context)

        // Confirm dialog for a pending import.
        val pi = modpacks.pending.collectAsState()
        val cur = pi.value
        if (cur != null) ImportConfirmDialog(
            context, cur,
            onDismiss = { modpacks.pending.value = null })

        CurseForgeShellEffects(context)

        SharedInstancesShellEffects(context)
    }
}

/** "Browse" jumps to Discover with the modpack type filter seeded. */
private fun browseModpacks(context: FeatureContext) {
    val services = context.services
    // Discover's feature id serves as the key for both search models and as the section to open.
    val key = DiscoverFeature.id
    // The lambda supplies an initial query of type MOD. setType then switches the model to
    // MODPACK, whatever query it held before.
    services.discover
        .searchModel(key) { SearchQuery(type = ProjectType.MOD) }
        .setType(ProjectType.MODPACK)
    // Apply the same modpack seeding to a CurseForge-backed Discover tab.
    // Only touch state when the active source is CurseForge.
    if (services.curseforge.sources[key] == ContentProvider.CURSEFORGE) {
        services.curseforge
            .searchModel(key) { CfSearchQuery(cls = CfClass.MODPACKS) }
            .setClass(CfClass.MODPACKS)
    }
    // Navigation runs last, so Discover opens with the modpack filters already applied.
    context.navigator.selectSection(key)
}

@Composable
internal fun ModpacksScreen(context: FeatureContext, initialTab: ModpacksTab, instanceId: String? = null) {
    // remember has no keys, so a later change to initialTab does not reset a tab that is already
    // composed.
    var tab by remember { mutableStateOf(initialTab) }
    // The pack file selected for sharing. It stays null until Create produces one or the Share
    // panel picks one.
    var shareFile by remember { mutableStateOf<Path?>(null) }
    // Compact windows get 16 dp of side padding and others 28 dp. The header and every panel use
    // this same value.
    val compact = context.windowSize.isCompact
    val padding = if (compact) 16.dp else 28.dp

    Column(Modifier.fillMaxSize().pageWidth()) {
        Column(Modifier.padding(start = padding, top = 20.dp, end = padding)) {
            ScreenHeader(
                ModpacksStrings.title(),
                subtitle = ModpacksStrings.subtitle(),
                navigator = context.navigator,
            ) {
                OutlinedButton(onClick = { browseModpacks(context) }) {
                    Text(ModpacksStrings.browse())
                }
            }
            Spacer(Modifier.height(8.dp))
            // Tabs are listed in enum order. The ordinal is therefore the selected index, and the
            // callback maps an index back through entries.
            ScrollableTabStrip(
                ModpacksTab.entries.map { StripTab(it.title(), it.icon) },
                tab.ordinal,
                { tab = ModpacksTab.entries[it] },
            )
            Spacer(Modifier.height(12.dp))
        }
        // weight(1f) gives the panel area all the height left below the header.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                ModpacksTab.IMPORT -> ImportPanel(context, Modifier.padding(horizontal = padding))
                ModpacksTab.CREATE -> Column(Modifier.fillMaxSize()) {
                    // The AI builder sits above the create panel, which takes the remaining height
                    // through its own weight.
                    AiPackBuilderEntry(
                        context,
                        Modifier.padding(start = padding, end = padding, bottom = 12.dp),
                    )
                    // A created pack switches straight to the Share tab with that file selected.
                    CreatePanel(
                        context,
                        instanceId,
                        { file: Path ->
                            shareFile = file
                            tab = ModpacksTab.SHARE
                        },
                        Modifier.weight(1f).padding(horizontal = padding),
                    )
                }
                // The Share panel reads shareFile and writes back through its callback. Because
                // the state lives at the screen level, the selection survives switching tabs.
                ModpacksTab.SHARE -> SharePanel(
                    context,
                    shareFile,
                    { shareFile = it },
                    Modifier.padding(horizontal = padding),
                )
            }
        }
    }
}
