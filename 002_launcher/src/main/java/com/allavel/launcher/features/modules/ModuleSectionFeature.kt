package com.allavel.launcher.features.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * One module shown as a top-level section in the sidebar. The id is prefixed so module
 * pages can never collide with first-party feature ids.
 */
data class ModuleSectionFeature(
    val moduleId: String,
    val name: String,
) : Feature {
    // The Enzica module gets its own fixed section id and icon; every other module gets the
    // "addon-" prefix and the generic extension icon.
    override val id: String = if (moduleId == "allavel-ai") ENZICA_SECTION_ID else "addon-$moduleId"
    /**
     * Every module section shares this title; the sidebar text comes from label(), which returns
     * the module name in any language.
     */
    override val title: Tr = ModulesStrings.title
    override val icon: ImageVector = if (moduleId == "allavel-ai") AllavelIcons.enzica else Icons.Outlined.Extension
    /**
     * All module sections share order 72, so order never separates one module from another; their
     * relative order comes from moduleSections.
     */
    override val order: Int = 72
    override fun label(language: Language): String = name

    @Composable
    override fun Content(context: FeatureContext) {
        ModulePageScreen(context, moduleId)
    }
}
