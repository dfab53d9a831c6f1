package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The pushed full-screen page of a module. Its [key] is derived from the module id, so each
 * module's page has its own key.
 */
class ModulePageDestination(val moduleId: String) : Destination {
    /**
     * The "module-page:" prefix keeps these keys apart from module-detail keys built from the same
     * string.
     */
    override val key: String = "module-page:$moduleId"
    override val featureId: String = ModulesFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        ModulePageScreen(ctx = context, moduleId = moduleId)
    }
}
