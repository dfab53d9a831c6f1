package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.features.serverpacks.JarMetadata
import com.allavel.launcher.features.serverpacks.decideSide

/**
 * Builds one [InstalledServerMod] per jar: display name (provider match title → jar metadata name
 * → filename), declared ids, side decision (using the entry in [serverSides] for the file's sha1, if any),
 * and the version (installed jar version → provider match version), sorted by name.
 */
internal class InstalledModsCollector(
    private val files: List<ContentFile>,
    private val serverSides: Map<String, String>,
) {
    suspend operator fun invoke(): List<InstalledServerMod> =
        files.map { f ->
            val jar = JarMetadata.read(f.path)
            // serverSides is keyed by sha1; a file with no entry passes null to decideSide.
            val (side, reason) = decideSide(jar, f.baseName, serverSides[f.sha1])
            // Only the version is kept, and it takes precedence over the provider match's version.
            val (_, ver) = InstanceContent.jarMetadata(f.path) // installed jar version
            val match = f.match
            // Blank values count as absent and fall through, e.g. a jar named "foo.jar" becomes
            // "foo".
            val name = match?.title?.takeIf { it.isNotBlank() }
                ?: jar.name?.takeIf { it.isNotBlank() }
                ?: f.baseName.removeSuffix(".jar")
            InstalledServerMod(
                f,
                name,
                ver ?: match?.versionNumber,
                jar.ids,
                side,
                reason,
            )
        }.sortedWith(ModNameComparator())
}
