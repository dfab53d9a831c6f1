package com.allavel.launcher.game.java

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.game.java.JavaRuntimeManager.MojangRuntimeEntry
import com.allavel.launcher.game.java.JavaRuntimeManager.MojangRuntimeManifest

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Final Mojang install phase: executable bits, links and marker. */
private suspend fun JavaRuntimeManager.finishMojangInstall(
  executables: ArrayList<Path>,
  manifest: MojangRuntimeManifest,
  dir: Path,
  component: String,
  entry: MojangRuntimeEntry,
  major: Int,
) {
  // Passing false for ownerOnly grants execute permission to all users, not only the owner.
  executables.forEach { it.toFile().setExecutable(true, false) }
  if (platform.os != OsFamily.WINDOWS) {
    for ((relativePath, file) in manifest.files) {
      if (file.type == "link" && file.target != null) {
        val link = Archives.safeResolve(dir, relativePath)
        // A relative link target resolves from the link's own directory, not from the runtime
        // root.
        val linkTarget = link.parent.resolve(file.target).normalize()
        if (!linkTarget.startsWith(dir.toAbsolutePath().normalize())) {
          throw IOException("Runtime manifest link escapes the runtime directory: $relativePath -> ${file.target}")
        }
        Files.createDirectories(link.parent)
        // createSymbolicLink fails if the path exists, so a rerun must remove the old entry first.
        Files.deleteIfExists(link)
        Files.createSymbolicLink(link, Path.of(file.target))
      }
    }
  }
  // Written last, so the marker exists only after every earlier step succeeded.
  writeMarker(
    dir,
    RuntimeMarker(
      source = "mojang",
      component = component,
      version = entry.version.name,
      major = major,
      manifestSha1 = entry.manifest.sha1,
    ),
  )
}
