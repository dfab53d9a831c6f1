package com.allavel.launcher.features.discover.ui

import androidx.compose.runtime.Composable
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class ProjectDestination(
    val projectId: String,
    val type: ProjectType,
    val targetInstanceId: String? = null,
    override val featureId: String = "discover",
) : Destination {
    /**
     * Built from type and project id only, so targetInstanceId never changes the key.
     */
    override val key: String = "modrinth:${type.apiName}:$projectId"

    @Composable
    override fun Content(context: FeatureContext) {
        ProjectScreen(context, projectId, type, targetInstanceId)
    }
}
