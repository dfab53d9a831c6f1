/*
 * Places each missing content file into the target instance's matching kind folder under a
 * disabled name, and counts only the files it actually copies.
 */
package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceClones
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Copies each missing file into the target as a disabled entry; returns how many were newly copied.
internal suspend fun VersionUpgrade.countCopied(missingFiles: List<ContentFile>, target: Instance): Int {
    var count = 0
    for (file in missingFiles) {
        val dir = content.folder(target.id, file.kind)
        // createDirectories does nothing when the folder already exists, so calling it for each
        // file is harmless.
        Files.createDirectories(dir)
        val dest = dir.resolve(file.baseName + ".disabled")
        // An existing disabled copy is kept and not counted, so a rerun with the same list returns
        // 0.
        if (Files.exists(dest)) continue
        if (Files.isDirectory(file.path)) {
            // Directories are copied recursively with an empty skip set; plain files keep their
            // attributes.
            InstanceClones.copyFiltered(file.path, dest, emptySet())
        } else {
            Files.copy(file.path, dest, StandardCopyOption.COPY_ATTRIBUTES)
        }
        count++
    }
    return count
}
