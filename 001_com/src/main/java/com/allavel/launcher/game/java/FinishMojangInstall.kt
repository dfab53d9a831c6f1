/*
 * Completes a Mojang runtime install once its files are downloaded: it marks the listed files
 * executable, recreates the manifest's symbolic links outside Windows, and writes the marker that
 * declares the folder finished.
 */
package com.allavel.launcher.game.java

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.storage.Archives
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

suspend fun finishMojangInstall(
    executables: List<Path>,
    manager: JavaRuntimeManager,
    manifest: JavaRuntimeManager.MojangRuntimeManifest,
    dir: Path,
    component: String,
    entry: JavaRuntimeManager.MojangRuntimeEntry,
    major: Int,
) {
    // ownerOnly false makes each file executable for every user, not only the owner.
    for (file in executables) file.toFile().setExecutable(true, false)

    if (manager.platform.os != OsFamily.WINDOWS) {
        for ((name, file) in manifest.files) {
            val target = file.target ?: continue
            if (file.type != "link") continue
            val link = Archives.safeResolve(dir, name)
            // Reject links whose target, resolved from the link's directory, leaves the runtime directory.
            if (!link.parent.resolve(target).normalize().startsWith(dir.toAbsolutePath().normalize())) {
                throw IOException("Runtime manifest link escapes the runtime directory: $name -> $target")
            }
            Files.createDirectories(link.parent)
            // Anything left at the link path by an earlier install is removed first, because
            // creating a symbolic link over an existing path fails.
            Files.deleteIfExists(link)
            Files.createSymbolicLink(link, Path.of(target))
        }
    }

    // The marker is written last, and its fingerprint is the manifest SHA-1 that ensureMojang
    // compares when deciding whether a folder is current.
    manager.writeMarker(
        dir,
        RuntimeMarker("mojang", component, entry.version.name, major, entry.manifest.sha1),
    )
}
