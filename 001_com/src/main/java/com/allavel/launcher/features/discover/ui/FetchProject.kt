/*
 * Loads a project's metadata by id; any client failure propagates to the caller.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.Project

internal suspend fun fetchProject(api: ModrinthClient, projectId: String): Project = api.project(projectId)
