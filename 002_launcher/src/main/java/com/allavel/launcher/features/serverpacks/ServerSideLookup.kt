package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.core.modrinth.ModrinthClient

/**
 * Server-side knowledge Modrinth has about downloaded jars, keyed by their SHA1.
 */
interface ServerSideLookup {
    /** Hash -> the project's server side; unknown hashes are absent. */
    suspend fun serverSides(sha1s: Collection<String>): Map<String, String>

    companion object {
        /** The live lookup: Modrinth's version files, then the hashed projects. */
        fun modrinth(api: ModrinthClient): ServerSideLookup = object : ServerSideLookup {
            override suspend fun serverSides(sha1s: Collection<String>): Map<String, String> {
                // An empty input makes no Modrinth request at all.
                if (sha1s.isEmpty()) return emptyMap()
                val versions = api.versionsByHashes(sha1s)
                // Distinct ids fetch each project once even when several jars share it.
                val projects = api.projects(versions.values.map { it.projectId }.distinct()).associateBy { it.id }
                // A hash whose project was not returned, or has no serverSide, is left out.
                return versions.mapNotNull { (hash, version) ->
                    projects[version.projectId]?.serverSide?.let { hash to it }
                }.toMap()
            }
        }
    }
}
