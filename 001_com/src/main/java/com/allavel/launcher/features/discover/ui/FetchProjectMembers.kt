/*
 * Loads a project's team members, treating any thrown failure as an empty team list.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.TeamMember

internal suspend fun fetchProjectMembers(api: ModrinthClient, projectId: String): List<TeamMember> =
    runCatching { api.members(projectId) }.getOrDefault(emptyList())
