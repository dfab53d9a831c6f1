package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.content.KnownFile
import com.allavel.launcher.core.storage.Archives

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher; the manifest is written last, only after every copy and extraction
 * succeeded.
 */
private suspend fun ModpackInstaller.installInto(
    plan: ModpackPlan,
    gameDir: Path,
    resolution: ManualResolution,
    onStage: (ModpackStage) -> Unit,
    archive: Path,
) {
    withContext(Dispatchers.IO) {
        // Manual mods: copy each supplied file to its resolved destination. Skipped
        // ones are left out.
        val manual = plan.manual?.files.orEmpty().filter { it.id !in resolution.skipped }
        for (file in manual) {
            val target = Archives.safeResolve(gameDir, plan.targetPath(file.path, optional = !file.required))
            // Files.copy fails when the parent folder is missing.
            Files.createDirectories(target.parent)
            // getValue throws if a non-skipped file has no provided path; an existing file at the
            // target is overwritten.
            Files.copy(resolution.provided.getValue(file.id), target, StandardCopyOption.REPLACE_EXISTING)
        }

        // Remember every file's identity (its SHA-1 plus the provider and ref).
        // Automatic downloads count when they carry an identity; manual files only
        // when they have both a sha1 and an identity.
        val automatic = plan.downloads.mapNotNull { download ->
            val id = download.identity ?: return@mapNotNull null
            KnownFile(sha1 = download.sha1, catalogId = id.provider, version = id.ref)
        }
        val manualIdentities = manual.mapNotNull { file ->
            val id = file.identity ?: return@mapNotNull null
            // A manual file without a sha1 is copied but not remembered.
            val sha1 = file.sha1 ?: return@mapNotNull null
            KnownFile(sha1 = sha1, catalogId = id.provider, version = id.ref)
        }
        // Identities are stored before extraction, so they stay even if extraction then fails.
        content.rememberAll(automatic + manualIdentities)

        onStage(ModpackStage.Extracting)
        // Lay the modpack's own files down — from the embedded files or the archive's
        // overrides — then record what was written, plus the manual files, in the
        // pack manifest.
        val overridePaths = plan.embedded?.writeInto(gameDir)
            ?: ModpackInstaller.extractOverrides(archive, gameDir, plan.overridePrefixes, plan.rules)
        PackManifest.write(gameDir, PackManifest.of(plan, manual, overridePaths, gameDir))
    }
}
