package com.allavel.launcher.features.modules.host

import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.Skip
import com.allavel.launcher.core.modrinth.ModrinthException
import com.allavel.launcher.core.net.ChecksumMismatchException
import com.allavel.launcher.core.net.DownloadException
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The mods component of the external module API. Thin over the installer
 * actor ([InstanceContent]): this facade only handles mod-specific
 * concerns — routing to the "mods" folder, [HostError] mapping, and typed
 * conversions at the facade boundary.
 */
class ModsService(
    private val content: InstanceContent,
) {
    /**
     * SHA-1 → jar (name, version) metadata cache, filled from
     * [InstanceContent.jarMetadata]: a changed jar hashes to a new key, so it
     * never serves its predecessor's name/version.
     */
    private val metadata = ConcurrentHashMap<String, Pair<String?, String?>>()

    /** The instance's mods folder. */
    fun modsDir(instanceId: String): Path = content.folder(instanceId, ContentKind.MODS)

    private fun toMod(f: ContentFile): ModFile {
        // Cached only when the row has a SHA-1, since the hash is the cache key. Without one, the
        // jar's metadata is read again on every call.
        val meta = f.sha1?.let { sha -> metadata.getOrPut(sha) { InstanceContent.jarMetadata(f.path) } }
            ?: InstanceContent.jarMetadata(f.path)
        // The `sha512!!` holds for rows that passed isModFile, which requires a SHA-512. That
        // covers list and the snapshot lookup in published.
        return ModFile(
            filename = f.fileName,
            enabled = f.enabled,
            name = meta.first,
            version = meta.second,
            modrinthProjectId = f.match?.projectId,
            modrinthVersionId = f.match?.versionId,
            sha512 = f.sha512!!,
            path = f.path,
            size = f.size,
            modrinthVersionNumber = f.match?.versionNumber?.takeIf { it.isNotBlank() },
            sha1 = f.sha1,
        )
    }

    /**
     * The published [ModFile] for [path] from the snapshot when present;
     * falls back to [find] by name when the row isn't recorded yet.
     */
    private fun published(instanceId: String, path: Path): ModFile =
        content.snapshots.value[instanceId]?.files?.firstOrNull { it.path == path }
            ?.takeIf { isModFile(it) }?.let(::toMod)
            ?: find(instanceId, path.name)

    /**
     * Whether [f] is a mod jar we manage: not a linked copy, hashed
     * (SHA-512 present), and named `.jar` or `.jar.disabled`.
     */
    private fun isModFile(f: ContentFile): Boolean =
        !f.link && f.sha512 != null &&
            (f.fileName.endsWith(".jar") || f.fileName.endsWith(".jar.disabled"))

    /**
     * Every `.jar` and `.jar.disabled` in mods/, sorted case-insensitively.
     * Linked copies (see [ContentFile.link]) are excluded.
     */
    fun list(instanceId: String): List<ModFile> {
        val rows = try {
            content.scan(instanceId, kinds = listOf(ContentKind.MODS))
                .ofKind(ContentKind.MODS).filter(::isModFile)
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
        // Rows without a provider match kick off the background identify pass.
        if (rows.any { it.match == null }) content.identifyInBackground(instanceId)
        // Sorted by the display name read from jar metadata, not by filename.
        return rows
            .map(::toMod)
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name.orEmpty() })
    }

    /** One mod by filename — a `.jar` or `.jar.disabled` in mods/, else a "not_found" [HostError]. */
    fun find(instanceId: String, filename: String): ModFile = toMod(findFile(instanceId, filename))

    private fun findFile(instanceId: String, filename: String): ContentFile {
        // The name is validated before it is resolved against mods/, so a name with directory
        // parts never reaches resolve().
        validateFilename(filename)
        val path = modsDir(instanceId).resolve(filename)
        // NOFOLLOW_LINKS means a symlink named like a jar is not a regular file here, so it
        // reports "not_found" rather than resolving its target.
        if (!path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
            throw HostError(
                "not_found",
                "No mod file \"$filename\" in mods/",
                HostError.detailsOf("filename" to filename),
            )
        }
        return try {
            content.describe(ContentKind.MODS, path)
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
    }

    /**
     * Identifies the unresolved snapshot rows for [instanceId] inline, as the
     * background pass would.
     */
    suspend fun identify(instanceId: String) {
        content.identify(instanceId)
    }

    /**
     * Resolves [project] (Modrinth ID or slug) against [instance]'s
     * Minecraft version + loader (optionally pinned via [versionId]), plus
     * dependencies when [withDependencies]. Throws [HostError.invalid] for a
     * vanilla instance, or whatever [mapped] produces for a failure.
     */
    suspend fun plan(
        instance: Instance,
        project: String,
        versionId: String?,
        withDependencies: Boolean,
    ): InstallPlan {
        // Rejected before any Modrinth lookup, so a vanilla instance causes no network call.
        if (instance.loader == LoaderType.VANILLA) {
            throw HostError.invalid("instanceId", "vanilla instances cannot have mods")
        }
        return mapped(instance) {
            val root = content.resolveRoot(
                ContentProvider.MODRINTH, instance, ProjectType.MOD, project, versionId,
            )
            content.plan(instance, ProjectType.MOD, root, InstallTarget.Folder(ContentKind.MODS), withDependencies)
        }
    }

    /**
     * Applies [plan]. An empty plan is a no-op returning empty. A checksum
     * mismatch surfaces as a network-kind [HostError] with code hash_mismatch
     * so callers can tell transport failures from content integrity.
     */
    suspend fun execute(instance: Instance, plan: InstallPlan): List<ModFile> {
        // Returns before mapped, so an empty plan never reaches content.apply.
        if (plan.items.isEmpty()) return emptyList()
        val paths = mapped(instance) {
            try {
                content.apply(plan)
            } catch (e: DownloadException) {
                // A checksum failure arrives wrapped as the cause of a DownloadException. Only
                // that cause gets the "hash_mismatch" code; any other download failure is plain
                // network.
                if (e.cause is ChecksumMismatchException) throw hashMismatch()
                throw HostError.network("Could not download: ${e.message}")
            }
        }
        // Results follow the order of the paths content.apply returns, one ModFile per path.
        return paths.map { published(instance.id, it) }
    }

    private fun hashMismatch() = HostError.network(
        "A downloaded file does not match Modrinth's hash", reason = "hash_mismatch",
    )

    // ---- enable-disable / trash ----------------------------------

    /**
     * Enables or disables the file. Idempotent: a no-op when the file is
     * already in the requested state. An "io" [HostError] if the target name
     * is occupied.
     */
    fun setEnabled(instanceId: String, filename: String, enabled: Boolean): ModFile {
        val mod = findFile(instanceId, filename)
        // Returns before any rename, which is what makes repeated calls with the same state
        // harmless.
        if (mod.enabled == enabled) return toMod(mod)
        val renamed = try {
            content.setEnabled(instanceId, mod, enabled)
        } catch (e: ContentException) {
            // A ContentException from the rename means the target name is taken; its subject is
            // that name.
            throw HostError.io("a file named ${e.subject} already exists")
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
        // Looks up the renamed path, so the result carries the new `.jar` or `.jar.disabled`
        // filename.
        return published(instanceId, renamed)
    }

    /** Moves the file to the instance's trash. Returns the file's new location. */
    fun moveToTrash(instanceId: String, filename: String): Path {
        val mod = findFile(instanceId, filename)
        return try {
            content.trash(instanceId, mod)
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
    }

    /**
     * Restores a previously-trashed file back into mods/. An "io" [HostError]
     * if a file with that name already exists there.
     */
    fun restoreFromTrash(instanceId: String, trashed: Path): Path {
        return try {
            content.restore(instanceId, trashed, ContentKind.MODS)
        } catch (e: NoSuchFileException) {
            throw HostError("not_found", "The trashed file no longer exists")
        } catch (e: ContentException) {
            // A ContentException here is reported as the name already existing in mods/.
            throw HostError.io("a file named ${trashed.name} already exists in mods/")
        } catch (e: IOException) {
            throw HostError.io(e.message)
        }
    }

    /**
     * Translates every escape from the actor's suspend calls into a [HostError]
     * — once, instead of per branch. [HostError]s propagate unchanged; Modrinth
     * and content failures map by kind; filesystem failures map to "io".
     */
    private suspend fun <T> mapped(instance: Instance, block: suspend () -> T): T = try {
        block()
    } catch (e: HostError) {
        throw e
    } catch (e: ModrinthException) {
        throw e.toHostError()
    } catch (e: ContentException) {
        throw contentError(e, instance)
    } catch (e: IOException) {
        throw HostError.io(e.message)
    }

    private fun contentError(e: ContentException, instance: Instance) = when (e.kind) {
        ContentException.Kind.PROJECT_NOT_FOUND -> HostError(
            "not_found",
            "Modrinth project \"${e.subject}\" does not exist",
            HostError.detailsOf("project" to e.subject),
        )
        ContentException.Kind.VERSION_NOT_FOUND -> HostError(
            "not_found",
            "Modrinth version \"${e.subject}\" does not exist",
            HostError.detailsOf("versionId" to e.subject),
        )
        // The field path is "request.versionId", unlike plan's own "instanceId" field for the
        // vanilla check.
        ContentException.Kind.WRONG_PROJECT ->
            HostError.invalid("request.versionId", "belongs to a different project")
        ContentException.Kind.NO_COMPATIBLE_VERSION -> HostError(
            "no_compatible_version",
            "${e.subject} has no version for Minecraft ${instance.minecraftVersion} " +
                "with ${instance.loader.displayName}",
            HostError.detailsOf(
                "project" to e.subject,
                "minecraftVersion" to instance.minecraftVersion,
                "loader" to instance.loader.id,
            ),
        )
        ContentException.Kind.INCOMPATIBLE -> HostError(
            "no_compatible_version",
            "${e.subject} is incompatible with ${e.other}, which is installed or required",
            HostError.detailsOf(
                "project" to e.subject, "conflictsWith" to e.other,
                "minecraftVersion" to instance.minecraftVersion, "loader" to instance.loader.id,
            ),
        )
        // A missing hash shares the "hash_mismatch" code with a failed checksum, so callers see
        // both as integrity failures.
        ContentException.Kind.MISSING_HASH -> HostError.network(
            "Modrinth did not provide a hash for ${e.subject}", reason = "hash_mismatch",
        )
        else -> HostError.io(e.message)
    }

    companion object {
        /** Checks [filename] with [SafePaths.isSafeFileName] and requires a `.jar` or `.jar.disabled` name. */
        fun validateFilename(filename: String): String {
            if (!SafePaths.isSafeFileName(filename)) {
                throw HostError.invalid("filename", "must be a file name in mods/ (no directories)")
            }
            // ".jar.disabled" does not end in ".jar", so both suffixes need their own check.
            if (!filename.endsWith(".jar") && !filename.endsWith(".jar.disabled")) {
                throw HostError.invalid("filename", "must end in .jar or .jar.disabled")
            }
            return filename
        }

        /** The display line for [item]: "file (project version)", naming a replaced file. */
        fun planLine(item: PlanItem): UiText {
            val candidate = item.candidate
            val base = "${candidate.file.fileName} (${candidate.projectTitle} ${candidate.versionNumber})"
            // Only the first replaced file is named, and only when its name differs from the new
            // file's. A same-name replacement shows the plain line.
            val replaces = item.replaces.firstOrNull()?.name?.takeIf { it != candidate.file.fileName }
            return if (replaces != null) UiText.of(HostStrings.replaceLine, base, replaces) else UiText.Raw(base)
        }

        fun skippedJson(skipped: List<Skip>): JsonArray =
            JsonArray(skipped.map { s ->
                buildJsonObject {
                    put("project", s.title)
                    // Uses the reason's apiName rather than its Kotlin name, so the JSON value
                    // stays stable.
                    put("reason", s.reason.apiName)
                }
            })
    }
}
