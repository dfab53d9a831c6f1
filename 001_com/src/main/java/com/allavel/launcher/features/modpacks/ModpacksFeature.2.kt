package com.allavel.launcher.features.modpacks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path

/** "Browse" jumps to Discover with the modpack type filter seeded. */
private fun browseModpacks(context: FeatureContext) {
    val services = context.services
    val key = DiscoverFeature.id
    // The lambda only supplies a query if none exists for this key; type is then forced to MODPACK
    // either way, so an existing search is switched too.
    services.discover
        .searchModel(key) { SearchQuery(projectType = ProjectType.MOD) }
        .type = ProjectType.MODPACK
    // Apply the same modpack seeding to a CurseForge-backed Discover tab.
    // Only touch state when the active source is CurseForge.
    if (services.curseforge.sources[key] == ContentProvider.CURSEFORGE) {
        services.curseforge
            .searchModel(key) { CfSearchQuery(type = CfClass.MODPACKS) }
            .setClass(CfClass.MODPACKS)
    }
    // Navigate last, so Discover opens with the filters already applied.
    context.navigator.selectSection(key)
}

@Composable
internal fun ModpacksScreen(context: FeatureContext, initialTab: ModpacksTab, instanceId: String? = null) {
    // remember has no key, so initialTab only seeds the first composition; a later initialTab from
    // the caller does not reset the selected tab.
    var tab by remember { mutableStateOf(initialTab) }
    // The share selection is held here rather than in SharePanel, so it survives switching tabs
    // and can be filled in by CreatePanel.
    var shareFile by remember { mutableStateOf<Path?>(null) }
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
            // Tabs are matched to ModpacksTab by ordinal, so the strip's order and selection index
            // follow the enum's declaration order.
            ScrollableTabStrip(
                ModpacksTab.entries.map { StripTab(it.title(), it.icon) },
                tab.ordinal,
                { tab = ModpacksTab.entries[it] },
            )
            Spacer(Modifier.height(12.dp))
        }
        // weight(1f) gives the panel all the height left below the header and tab strip.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                ModpacksTab.IMPORT -> ImportPanel(context, Modifier.padding(horizontal = padding))
                ModpacksTab.CREATE -> Column(Modifier.fillMaxSize()) {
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
                // The panel writes its selection back here, so the next visit to Share shows the
                // same file.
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
