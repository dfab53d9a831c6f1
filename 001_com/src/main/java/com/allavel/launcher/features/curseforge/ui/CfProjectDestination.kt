/*
 * Navigation destination that opens the screen for one CurseForge project, passing its mod id,
 * project type and optional target instance straight to CfProjectScreen.
 */
package com.allavel.launcher.features.curseforge.ui

import androidx.compose.runtime.Composable

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class CfProjectDestination(
    val modId: Int,
    val type: ProjectType,
    val targetInstanceId: String? = null,
    override val featureId: String = "discover",
) : Destination {
    /**
     * The key joins the type's apiName with modId, so one mod id under two project types gives two
     * distinct keys.
     */
    override val key: String = "curseforge:${type.apiName}:$modId"

    @Composable
    override fun Content(context: FeatureContext) {
        CfProjectScreen(
            context = context,
            modId = modId,
            type = type,
            targetInstanceId = targetInstanceId,
        )
    }
}
