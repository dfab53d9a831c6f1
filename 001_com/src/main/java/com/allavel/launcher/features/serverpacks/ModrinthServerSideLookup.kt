package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion

/** [ServerSideLookup] sur l'API Modrinth (`ModrinthClient`) : Modrinth dit si *le projet parent* d'un jar est utile sur un serveur.
 *  Deux appels batch : hash→version (et son projet), puis projet→server_side. */
internal class ModrinthServerSideLookup(private val api: ModrinthClient) : ServerSideLookup {
    override suspend fun serverSides(sha1s: Collection<String>): Map<String, String> {
        // Skips both network calls when there is nothing to look up.
        if (sha1s.isEmpty()) return emptyMap()
        val versions: Map<String, ProjectVersion> = api.versionsByHashes(sha1s)
        // Jars sharing a project cause that project to be requested once.
        val projectIds = versions.values.map { it.projectId }.distinct()
        val projectsById: Map<String, Project> = api.projects(projectIds).associateBy { it.id }
        // Hashes unknown to Modrinth, or whose project was not returned, are absent from the map.
        return versions.mapNotNull { (sha1, version) ->
            val serverSide = projectsById[version.projectId]?.serverSide ?: return@mapNotNull null
            sha1 to serverSide
        }.toMap()
    }
}
