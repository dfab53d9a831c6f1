package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.features.serverpacks.JarMetadata
import com.allavel.launcher.features.serverpacks.decideSide

/** Parse each file's jar metadata and classify its side using the cached verdicts keyed by SHA-1,
 *  sorted by display name. */
private fun List<ContentFile>.withMetadata(serverSides: Map<String, String>): List<InstalledServerMod> =
    map { cf ->
        val jar = JarMetadata.read(cf.path)
        // A file with no cached verdict for its SHA-1 passes null, leaving decideSide only the jar
        // metadata and base name.
        val (side, source) = decideSide(jar, cf.baseName, serverSides[cf.sha1])
        // Prefer the version read from the jar itself, else the matched provider's version number.
        val version = InstanceContent.jarMetadata(cf.path).second
            ?: cf.match?.versionNumber
        // Blank titles fall through. The name prefers the provider title, then the jar's name,
        // then the file name without ".jar", and the list is sorted by it.
        InstalledServerMod(cf, cf.match?.title?.takeIf { it.isNotBlank() }
            ?: jar.name?.takeIf { it.isNotBlank() } ?: cf.baseName.removeSuffix(".jar"),
            version, jar.ids, side, source)
    }.sortedBy { it.name }
