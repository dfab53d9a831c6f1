/*
 * Plugs the modules screen into the shell as a feature with its title, icons and position. While
 * the shell runs, it turns the module registry's installed state into navigator sections, so
 * installed modules appear in navigation.
 */
package com.allavel.launcher.features.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

object ModulesFeature : Feature {
    override val id: String = "modules"
    override val order: Int = 70
    override val title: Tr = ModulesStrings.title
    override val icon: ImageVector = Icons.Outlined.Extension
    override val selectedIcon: ImageVector = Icons.Filled.Extension

    @Composable
    override fun Content(context: FeatureContext) {
        ModulesScreen(context)
    }

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // collectAsState recomposes on each new registry value, and LaunchedEffect restarts only
        // when that value changes, so the navigator is updated once per distinct installed state.
        val installed by context.services.modules.registry.state.collectAsState()
        // Keep the navigator's runtime sections in sync with the installed modules.
        LaunchedEffect(installed) { context.navigator.setRuntimeSections(moduleSections(installed)) }
    }
}
