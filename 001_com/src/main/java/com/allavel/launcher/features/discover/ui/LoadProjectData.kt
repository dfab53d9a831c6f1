/*
 * Starts the three fetches as sibling coroutines and wraps their results in one Ready value.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.ModrinthClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Fetches a project's versions + members + project metadata concurrently. A member fetch failure is non-fatal. */
suspend fun loadProjectData(api: ModrinthClient, projectId: String, type: ProjectType): Loadable<ProjectData> =
    coroutineScope {
        // If the project or versions fetch throws, coroutineScope cancels the siblings and
        // rethrows, so no Ready value is returned.
        val project = async { fetchProject(api, projectId) }
        val members = async { fetchProjectMembers(api, projectId) }
        val versions = async { fetchProjectVersions(api, projectId, type) }
        // The fetches already run concurrently, so awaiting them in this order takes about as long
        // as the slowest one.
        Loadable.Ready(ProjectData(project.await(), members.await(), versions.await()))
    }
