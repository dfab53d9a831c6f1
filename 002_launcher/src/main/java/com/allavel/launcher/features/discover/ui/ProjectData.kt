/*
 * Bundles a Modrinth project with its team members and versions so they travel as one value; as a
 * plain class, instances compare by identity.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.core.modrinth.TeamMember

class ProjectData(
    val project: Project,
    val members: List<TeamMember>,
    val versions: List<ProjectVersion>,
)
