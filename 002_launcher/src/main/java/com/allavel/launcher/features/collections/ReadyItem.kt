package com.allavel.launcher.features.collections

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.Project

/** A selected project resolved to a to-install root + its required deps. */
data class ReadyItem(
    val project: Project,
    val type: ProjectType,
    val root: Candidate,
    val dependencies: List<Candidate>,
    val alreadyInstalled: Boolean,
)
