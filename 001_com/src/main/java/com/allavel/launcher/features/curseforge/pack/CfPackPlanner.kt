package com.allavel.launcher.features.curseforge.pack

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.curseforge.CurseForgeApiStrings
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.modpacks.install.ManualFile
import com.allavel.launcher.features.modpacks.install.ManualResolution
import com.allavel.launcher.features.modpacks.install.ManualStep
import com.allavel.launcher.features.modpacks.install.ModpackFormat
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.OptionalFiles
import com.allavel.launcher.features.modpacks.install.PlanRules
import com.allavel.launcher.features.modpacks.install.PlannedDownload
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * Resolves every pack reference against CurseForge, splits the directly downloadable
 * files from the manual-download ones, and exposes one plan for the pack.
 */
class CfPackPlanner(
    internal val api: CurseForgeApi,
    /**
     * Resolves the files that cannot be downloaded directly.
     */
    private val manual: suspend (ValidatedCfPack, List<CfPackEntry>) -> ManualResolution,
) : ModpackFormat {

    override suspend fun plan(
        archive: Path,
        onStage: (ModpackStage) -> Unit,
    ): ModpackPlan {
        // The archive is read on the IO dispatcher because reading it blocks; the Resolving stage
        // is reported only after it parses, so a bad archive fails before any stage change or
        // network call.
        val pack = withContext(Dispatchers.IO) { CfPackFormat.read(archive) }
        onStage(ModpackStage.Resolving)
        return plan(pack, resolve(pack))
    }

    /**
     * Pairs every declared file with its resolved file and project, and computes the
     * path it is installed to.
     */
    suspend fun resolve(pack: ValidatedCfPack): List<CfPackEntry> {
        // Returning early skips both API lookups when the pack declares no files.
        if (pack.files.isEmpty()) return emptyList()
        val files =
            coroutineScope {
                // Both lookups start at once inside coroutineScope; if either throws, the scope
                // cancels the other and the exception leaves resolve. Keying by id means a
                // repeated id keeps the last returned object.
                val fetchedFiles = async { api.filesByIds(pack.files.map { it.fileID }).associateBy { it.id } }
                val fetchedMods = async { api.mods(pack.files.map { it.projectID }).associateBy { it.id } }
                val filesById = fetchedFiles.await()
                val modsById = fetchedMods.await()
                // The result keeps the order and count of pack.files, one entry per declared file.
                pack.files.map { declared ->
                    val file =
                        filesById[declared.fileID]
                            // A file that does not belong to its project is treated as
                            // absent: trusting it would let a pack point one hash at
                            // another project's content.
                            ?.takeIf { it.modId == declared.projectID }
                            ?: throw CfPackException(
                                UiText.of(CurseForgeStrings.fileNotFound, declared.fileID, declared.projectID),
                            )
                    // A missing project is not an error here: mod stays null and folderFor
                    // receives a null classId.
                    val mod = modsById[declared.projectID]
                    // The cleaned name is used both to choose the folder and as the last path
                    // segment, so the two always agree.
                    val name = InstanceContent.safeFileName(file.fileName)
                    CfPackEntry(
                        declared,
                        file,
                        mod,
                        "${CurseForgeCompat.folderFor(mod?.classId, name)}/$name",
                    )
                }
            }
        // Paths are built here but checked only in plan, so callers that pass entries straight to
        // plan still get the safety and duplicate checks.
        return files
    }

    /**
     * Builds the install plan; files that cannot be downloaded directly become a
     * manual step.
     */
    fun plan(
        pack: ValidatedCfPack,
        entries: List<CfPackEntry>,
    ): ModpackPlan {
        // Lowercased paths are compared, so "Mods/A.jar" after "mods/a.jar" gives the same key and
        // the second entry is rejected.
        val seen = HashSet<String>()
        for (entry in entries) {
            // Every entry is checked, manual ones included, before anything is split; one bad path
            // fails the whole plan.
            if (!SafePaths.isSafeRelativePath(entry.relativePath)) {
                throw CfPackException(UiText.of(CurseForgeStrings.unsafePath, entry.relativePath))
            }
            // Reject two entries whose paths differ only in case.
            if (!seen.add(entry.relativePath.lowercase())) {
                // The reported id is that of the later entry, whose path repeats an earlier one.
                throw CfPackException(UiText.of(CurseForgeStrings.duplicateFile, entry.file.id))
            }
        }
        // Entries marked downloadable go to direct and the rest to manualFiles; both keep their
        // input order.
        val (direct, manualFiles) = entries.partition { it.downloadable }

        // A direct file without a SHA-1 aborts the whole plan rather than being skipped. A null
        // from cdnUrl makes checkNotNull throw IllegalStateException, not CfPackException. A
        // length of 0 or less becomes a null size, so 0 is never sent as the expected size. A
        // download is optional exactly when the manifest marks it not required.
        val downloads =
            direct.map { entry ->
                val sha1 = entry.file.sha1
                    ?: throw CfPackException(UiText.of(CurseForgeApiStrings.missingSha1, entry.file.fileName))
                PlannedDownload(
                    path = entry.relativePath,
                    url = checkNotNull(CurseForgeCompat.cdnUrl(entry.file)),
                    checksums = listOf(Checksum("SHA-1", sha1)),
                    size = entry.file.fileLength?.takeIf { it > 0L },
                    sha1 = sha1,
                    optional = !entry.manifest.required,
                    identity = entry.identity,
                )
            }

        // There is no manual step when every file is directly downloadable.
        val manualStep =
            if (manualFiles.isEmpty()) {
                null
            } else {
                // ask defers the manual callback until the step runs, passing the same manualFiles
                // list. A file's identity is kept only when its SHA-1 is known.
                ManualStep(
                    files =
                        manualFiles.map { entry ->
                            ManualFile(
                                id = entry.file.id,
                                path = entry.relativePath,
                                fileName = entry.file.fileName,
                                sha1 = entry.file.sha1,
                                required = entry.manifest.required,
                                identity = entry.identity.takeIf { entry.file.sha1 != null },
                            )
                        },
                    ask = { manual(pack, manualFiles) },
                    missingRequired = CurseForgeStrings.remainingRequired,
                    missingSha1 = CurseForgeApiStrings.missingSha1,
                    mismatch = CurseForgeStrings.hashMismatch,
                )
            }

        // The pack's single overrides prefix is the only one the plan uses, and optional file
        // selection is turned off for these packs.
        return ModpackPlan(
            name = pack.name,
            version = pack.manifest.version,
            minecraftVersion = pack.minecraftVersion,
            loader = pack.loader,
            loaderVersion = pack.loaderVersion,
            downloads = downloads,
            manual = manualStep,
            overridePrefixes = listOf(pack.overridesPrefix),
            optionalFiles = OptionalFiles.DISABLED,
            rules = rules,
        )
    }

    companion object {
        /**
         * One shared rules instance serves every plan; host checks go through
         * CurseForgeCompat.isAllowedDownload.
         */
        val rules =
            PlanRules(
                hostAllowed = CurseForgeCompat::isAllowedDownload,
                unsafePath = CurseForgeStrings.unsafePath,
                disallowedHost = CurseForgeApiStrings.disallowedHost,
                hashMismatch = CurseForgeStrings.hashMismatch,
            )
    }
}
