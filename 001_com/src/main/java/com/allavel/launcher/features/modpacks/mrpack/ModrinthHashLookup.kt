package com.allavel.launcher.features.modpacks.mrpack

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion

/**
 * Modrinth-backed [HashLookup]: resolves SHA-1s to version files, then
 * attaches each hit's project env, project and version ids and title.
 * Hits without a matching file or without a SHA-512 are dropped.
 */
internal class ModrinthHashLookup(private val api: ModrinthClient) : HashLookup {

    override suspend fun lookup(sha1s: Collection<String>): Map<String, RemoteFile> {
        val versions = api.versionsByHashes(sha1s)
        // Projects are fetched in one call for the distinct project ids. A project missing from
        // the reply leaves env and name null below; it does not drop the hit.
        val projects = api.projects(versions.values.map { it.projectId }.distinct()).associateBy { it.id }
        return buildMap {
            for ((sha1, version) in versions) {
                // A version can hold several files, so pick the one whose SHA-1 matches the lookup
                // key, ignoring case.
                val file = version.files.firstOrNull { it.hashes.sha1.equals(sha1, ignoreCase = true) } ?: continue
                val sha512 = file.hashes.sha512 ?: continue
                val project = projects[version.projectId]
                put(sha1, RemoteFile(
                    url = file.url, sha1 = sha1, sha512 = sha512, size = file.size,
                    env = project?.let { MrpackExporter.exportEnv(it.clientSide, it.serverSide) },
                    projectId = version.projectId, versionId = version.id, title = project?.title,
                ))
            }
        }
    }
}
