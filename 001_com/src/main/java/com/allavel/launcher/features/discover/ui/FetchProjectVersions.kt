/*
 * Loads a project's versions: DATA_PACK projects pass the single value "datapack" as the client's
 * second argument, and every other type passes an empty list.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.ProjectVersion

internal suspend fun fetchProjectVersions(
    api: ModrinthClient,
    projectId: String,
    type: ProjectType,
): List<ProjectVersion> =
    api.versions(
        projectId,
        if (type == ProjectType.DATA_PACK) listOf("datapack") else emptyList(),
    )
