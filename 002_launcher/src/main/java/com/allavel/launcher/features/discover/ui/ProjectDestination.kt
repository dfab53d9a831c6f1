/*
 * Describes navigation to a Modrinth project's detail page, which renders ProjectScreen from the
 * project id, its type and an optional target instance.
 */
package com.allavel.launcher.features.discover.ui

import androidx.compose.runtime.Composable
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Navigation to a Modrinth project detail page; [Destination.key] is unique per (project, type).
 */
class ProjectDestination(
    val projectId: String,
    val type: ProjectType,
    val targetInstanceId: String? = null,
    override val featureId: String = "discover",
) : Destination {
    /**
     * Type apiName precedes the id, so one id under two types gives two distinct keys.
     */
    override val key = "modrinth:${type.apiName}:$projectId"

    @Composable
    override fun Content(context: FeatureContext) {
        // The target instance id is passed through unchanged, so ProjectScreen receives null when
        // none was given.
        ProjectScreen(context, projectId, type, targetInstanceId)
    }
}
