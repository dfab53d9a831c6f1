package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.game.MavenCoordinate
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Legacy Forge installers ship the forge jar at `install.filePath` plus a fully-formed
 * `versionInfo` block - import that instead of running any processor.
 *
 * @param profile raw `install_profile.json`
 * @return the ready version id
 */
internal suspend fun ForgeLikeInstaller.importLegacyVersion(profile: JsonObject, installer: Path): String =
    withContext(Dispatchers.IO) {
        // A missing key fails here with a null-pointer error rather than an IOException.
        val versionInfo = profile["versionInfo"]!!.jsonObject
        val install = profile["install"]!!.jsonObject
        val versionId = versionInfo["id"]!!.jsonPrimitive.content
        val versionsRoot = paths.versions.toAbsolutePath().normalize()
        // The id must name a direct child of the versions root, so ids that are blank, contain
        // separators or climb with ".." are rejected before anything is written.
        if (versionId.isBlank() ||
            paths.versionDir(versionId).toAbsolutePath().normalize().parent != versionsRoot
        ) {
            throw IOException("Legacy installer ${installer.fileName} has an invalid version id $versionId")
        }
        val forgeArtifact = MavenCoordinate.parse(install["path"]!!.jsonPrimitive.content)
        val forgeJarName = install["filePath"]!!.jsonPrimitive.content
        val forgeTarget = paths.libraries.resolve(forgeArtifact.path)
        val librariesRoot = paths.libraries.toAbsolutePath().normalize()
        val normalizedTarget = forgeTarget.toAbsolutePath().normalize()
        // The jar must land strictly inside the libraries root, never on the root itself.
        if (!normalizedTarget.startsWith(librariesRoot) || normalizedTarget == librariesRoot) {
            throw IOException("Legacy installer ${installer.fileName} has an invalid library path ${forgeArtifact.path}")
        }
        if (!Archives.copyZipEntry(installer, forgeJarName, forgeTarget)) {
            throw IOException("Legacy installer ${installer.fileName} is missing $forgeJarName")
        }
        writeProducedList(versionId, listOf(forgeArtifact.path))
        // The version JSON is written last, so a failed copy leaves no `<id>.json` for the
        // registry to accept.
        writeAtomically(paths.versionJson(versionId), versionInfo.toString())
        log.info("Imported legacy Forge version {}", versionId)
        versionId
    }
