/*
 * Exports one game instance to a shareable file in one of four formats, behind a beta switch.
 * `export` runs on the IO dispatcher: it checks the switch, collects the instance's files through
 * `ExportSelection`, removes caller exclusions, then hands the list to the exporter for the chosen
 * format and turns its output into an `InstanceExportResult`. `start` runs the same call as a
 * background task and reports the outcome through `doneText`. The companion builds the service
 * from `AppServices` and provides a CurseForge lookup that uses stored identities first and
 * batched fingerprint matching for the remaining files.
 */
package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.content.IdentityStore
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.net.FileDigests
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.modpacks.enzpack.EnzpackExporter
import com.allavel.launcher.features.modpacks.enzpack.EnzpackTexts
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.mrpack.MrpackExporter
import com.allavel.launcher.features.modpacks.mrpack.PackMeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes a single instance out as a shareable file.
 *
 * Picks the files via [ExportSelection] and hands them to the [MrpackExporter] /
 * [CurseForgePackExporter] / [PrismInstanceExporter] or the `.enzpack` exporter,
 * depending on the chosen format.
 *
 * Beta-flagged ([BetaFeature.INSTANCE_EXPORT]): exporting is refused while the
 * feature is off.
 */
class InstanceExportService(
    private val isEnabled: () -> Boolean,
    private val gameDir: (String) -> Path,
    private val mrpack: MrpackExporter,
    private val cfLookup: CfFileLookup,
    /** Launchable [.enzpack] exporter (see `EnzpackExporter`). A provider, resolved
     *  only when that format is picked. */
    private val enzpack: () -> EnzpackExporter? = { null },
    /** The instance's custom icon file, if it has one; null otherwise. */
    private val iconFile: (Instance) -> Path? = { null },
) {
    // Every branch of the `when` produces the result, so each format must yield an
    // `InstanceExportResult`. Progress is first reported as indeterminate (null) while files are
    // collected and looked up. After that only the exporters that accept a callback report
    // fractions, under the shared "writing" text.
    suspend fun export(
        instance: Instance,
        format: ExportFormat,
        options: ExportOptions,
        meta: ExportMeta,
        out: Path,
        /** Folder-relative paths to drop from whatever the selection produced,
         *  for every format. */
        exclude: Set<String> = emptySet(),
        onProgress: (Float?, UiText) -> Unit = { _, _ -> },
    ): InstanceExportResult = withContext(Dispatchers.IO) {
        // Refuse while the beta feature is off.
        if (!isEnabled()) throw UserFacingException(UiText.of(ExportStrings.betaOff))
        // `gameDir` is resolved from the instance id alone, so the folder is whatever the injected
        // function maps that id to.
        val dir = gameDir(instance.id)
        onProgress(null, UiText.of(ExportStrings.collecting))
        // Only the Prism format keeps disabled mods in the selection. Every other format is built
        // from the selection without them.
        val paths = ExportSelection.paths(dir, options, includeDisabledMods = format == ExportFormat.PRISM)
            // drop the paths the caller excluded
            .filter { it !in exclude }
        val zipping = UiText.of(ExportStrings.writing)
        when (format) {
            ExportFormat.ENZPACK -> {
                onProgress(null, UiText.of(ExportStrings.lookingUp))
                // When the provider returns no exporter, the export fails with the same beta-off
                // message as the switch check, and nothing has been written.
                val exporter = enzpack() ?: throw UserFacingException(UiText.of(ExportStrings.betaOff))
                // A blank name falls back to the instance name, so "  " exports as the instance's
                // own name.
                val packMeta = PackMeta(
                    name = meta.name.ifBlank { instance.name },
                    version = meta.version,
                    summary = meta.summary,
                )
                val r = exporter.export(instance, dir, paths, packMeta, out,
                    iconFile = iconFile(instance)) {
                    onProgress(it, zipping)
                }
                // Referenced sums the Modrinth and CurseForge counts, so 3 and 2 give 5. Only the
                // first lookup error is kept, formatted as "first: second", and the full exporter
                // result is attached so `doneText` can pick the enzpack summary.
                InstanceExportResult(
                    file = r.file,
                    format = format,
                    referenced = r.modrinth + r.curseforge,
                    stored = r.embedded,
                    lookupError = r.lookupErrors.firstOrNull()?.let { "${it.first}: ${it.second}" },
                    enzpack = r,
                )
            }
            ExportFormat.MRPACK -> {
                onProgress(null, UiText.of(ExportStrings.lookingUp))
                val packMeta = PackMeta(
                    name = meta.name.ifBlank { instance.name },
                    version = meta.version,
                    summary = meta.summary,
                )
                // This exporter takes no progress callback, so after the lookup message no
                // fraction is reported for this format.
                val r = mrpack.export(instance, dir, paths, packMeta, out)
                InstanceExportResult(
                    file = r.file, format = format, referenced = r.referenced,
                    stored = r.overrides, secrets = r.secrets,
                )
            }
            ExportFormat.CURSEFORGE -> {
                onProgress(null, UiText.of(ExportStrings.lookingUp))
                // A new CurseForge exporter is built on each call around the shared `cfLookup`,
                // and its result is returned unchanged.
                CurseForgePackExporter(cfLookup).export(instance, dir, paths, meta, options, out) { onProgress(it, zipping) }
            }
            ExportFormat.PRISM -> {
                // Prism export has no lookup step, so its progress goes straight to the writing
                // stage.
                PrismInstanceExporter.export(instance, dir, paths, meta, out) { onProgress(it, zipping) }
            }
        }
    }

    /** Launch the export as a background task. */
    fun start(
        tasks: BackgroundTasks,
        instance: Instance,
        format: ExportFormat,
        options: ExportOptions,
        meta: ExportMeta,
        out: Path,
    ): Job = tasks.launch(
        key = "export:${instance.id}",
        group = "export",
        title = UiText.of(ExportStrings.taskTitle, instance.name),
    ) { progress ->
        val result = export(instance, format, options, meta, out) { f, stage -> progress.report(f, stage) }
        // `exclude` is not passed here, so background exports use the empty default and keep
        // everything the selection returns.
        TaskDone(doneText(result))
    }

    companion object {
        /** The app's wiring. */
        fun of(services: AppServices): InstanceExportService = services.feature(InstanceExportService::class) {
            // `isEnabled` reads the current settings on each call, so turning the beta feature on
            // or off applies to the next export without rebuilding the service.
            InstanceExportService(
                isEnabled = { services.settings.current.isEnabled(BetaFeature.INSTANCE_EXPORT) },
                gameDir = services.instances::gameDir,
                mrpack = services.modpacks.exporter,
                cfLookup = curseForgeLookup(services.content.identities, services.curseforgeApi),
                enzpack = { services.modpacks.enzpackExporter },
                iconFile = { instance ->
                    val f = services.paths.customIcon(instance.id)
                    if (instance.icon == "custom" && Files.isRegularFile(f)) f else null
                },
            )
        }

        /** Completion summary for a finished export. */
        fun doneText(r: InstanceExportResult): UiText {
            // Enzpack results return early with their own summary, so none of the skipped, lookup
            // or secrets text below is added to them.
            r.enzpack?.let { return EnzpackTexts.done(it) }
            var text = UiText.of(
                ExportStrings.done, r.file.fileName.toString(), r.referenced, r.stored,
            )
            if (r.skipped.isNotEmpty()) {
                // At most five names are listed, each cut to its last path segment. With 7 skipped
                // files, the text shows five names plus ", …" while the count still says 7.
                val names = r.skipped.take(5).joinToString(", ") { it.substringAfterLast('/') } +
                    if (r.skipped.size > 5) ", …" else ""
                text = text + (UiText.Raw(" ") + UiText.of(ExportStrings.skipped, r.skipped.size, names))
            }
            // Each extra part is joined with a raw space, so the sentences follow each other in
            // the order skipped, lookup failure, secrets.
            r.lookupError?.let { text = text + (UiText.Raw(" ") + UiText.of(ExportStrings.lookupFailed, it)) }
            if (r.secrets.isNotEmpty()) {
                text = text + (UiText.Raw(" ") +
                    UiText.of(CommonStrings.secretsLeftOut, r.secrets.joinToString()))
            }
            return text
        }

        /**
         * Resolves CurseForge file references for [files] (folder-relative path → live file).
         * Files with a recorded CurseForge identity are used directly; the rest are matched
         * by fingerprint in one batch, and the project details are fetched in a second
         * batched call. Files CurseForge can't identify stay unmapped.
         */
        fun curseForgeLookup(identities: IdentityStore, api: CurseForgeApi) = object : CfFileLookup {
            // The result holds only the paths that were resolved. A file that neither the identity
            // store nor CurseForge recognises is left out rather than mapped to a placeholder.
            override suspend fun lookup(files: Map<String, Path>): Map<String, CfFileRef> {
                val resolved = HashMap<String, CfFileRef>()
                // fingerprint → rels: resolve duplicates once, apply everywhere
                val unknown = HashMap<Long, MutableList<String>>()
                // One `FileDigests` instance computes both the SHA-1 used for the identity lookup
                // and the fingerprint used for CurseForge matching.
                val digests = FileDigests()
                for ((rel, file) in files) {
                    val report = identities.get(digests.of(file).sha1)
                    val cf = report?.curseforge
                    val projectId = cf?.projectId?.toIntOrNull()
                    val fileId = cf?.versionId?.toIntOrNull()
                    // Both ids must parse as integers. An identity with a non-numeric project or
                    // version id falls through to fingerprint matching.
                    if (cf != null && projectId != null && fileId != null) {
                        // the identity already records the CurseForge file
                        resolved[rel] = CfFileRef(projectId, fileId, cf.title, cf.websiteUrl)
                    } else {
                        // Files with identical content share one fingerprint key, so a single
                        // match later fills in every path listed under it.
                        unknown.getOrPut(digests.fingerprint(file)) { mutableListOf() }.add(rel)
                    }
                }
                // When every file was resolved from stored identities, no network call is made.
                if (unknown.isEmpty()) return resolved

                // The project fetch below covers every matched mod id, so one request follows the
                // fingerprint request.
                val matches = api.fingerprints(unknown.keys)
                // one batched call fetches the project details for every match
                val projects = api.mods(matches.map { it.file.modId }).associateBy { it.id }
                for (m in matches) {
                    val project = projects[m.file.modId]
                    // A match whose project is missing from the response still yields a ref, with
                    // an empty title and null url and author.
                    val ref = CfFileRef(
                        projectId = m.file.modId,
                        fileId = m.file.id,
                        title = project?.name ?: "",
                        url = project?.links?.websiteUrl,
                        author = project?.authors?.firstOrNull()?.name,
                    )
                    // A returned fingerprint that is not among the keys sent is ignored.
                    unknown[m.file.fileFingerprint]?.forEach { rel -> resolved[rel] = ref }
                }
                return resolved
            }
        }
    }
}
