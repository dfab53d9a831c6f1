package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.storage.InstanceFiles
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Writes a CurseForge modpack zip.
 *
 * Mods and packs that resolve to a CurseForge project are **referenced**, not embedded;
 * everything else — configs, other files, and any referable file we couldn't identify
 * (unless [ExportOptions.includeUnlistedMods]) — goes into `overrides/`, except secret
 * paths, which are left out. `manifest.json` is the CurseForge schema (`files` needs
 * **both** `projectID` and `fileID`).
 */
class CurseForgePackExporter(private val lookup: CfFileLookup) {

    suspend fun export(
        instance: Instance,
        gameDir: Path,
        paths: List<String>,
        meta: ExportMeta,
        options: ExportOptions,
        out: Path,
        onProgress: (Float) -> Unit = {},
    ): InstanceExportResult {
        // Missing paths and directories are dropped without being reported.
        val candidates = paths.map { it to gameDir.resolve(it) }.filter { (_, p) -> Files.isRegularFile(p) }

        // Batch-identify the files we might reference.
        val modJars = candidates.filter { (rel, _) -> isReferable(rel) }.toMap()
        var lookupError: String? = null
        val identified: Map<String, CfFileRef> = if (modJars.isEmpty()) emptyMap() else {
            try {
                lookup.lookup(modJars)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed lookup still exports. Every referable file is then skipped, or embedded
                // if includeUnlistedMods is set.
                lookupError = e.message ?: e::class.java.simpleName
                emptyMap()
            }
        }

        val files = ArrayList<CfFileRef>()
        val overrides = ArrayList<Pair<String, Path>>()
        val skipped = ArrayList<String>()
        val excludedSecrets = ArrayList<String>()
        val seenFileIds = HashSet<Int>()

        for ((rel, abs) in candidates) {
            val ref = identified[rel]
            // Branch order matters. An unidentified referable file is skipped before the secret
            // check, so a secret path only reaches excludedSecrets when it is not referable or
            // includeUnlistedMods is set.
            when {
                // Resolved file → reference it by project + file id.
                ref != null && ref.projectId > 0 && ref.fileId > 0 -> {
                    // Duplicate file ids are dropped silently: the second copy is neither
                    // referenced, embedded nor reported as skipped.
                    if (seenFileIds.add(ref.fileId)) files.add(ref)
                }
                // A referable file we couldn't identify on CurseForge → omit (or embed if opted in).
                rel in modJars && !options.includeUnlistedMods -> skipped.add(rel)
                // Secret paths → never embedded.
                InstanceFiles.isSecretPath(rel) -> excludedSecrets.add(rel)
                // Everything else → embed under overrides/.
                else -> overrides.add("overrides/$rel" to abs)
            }
        }

        val manifestJson = manifestJson(instance, meta, files)
        val textEntries = listOf(
            "manifest.json" to prettyJson.encodeToString(JsonObject.serializer(), manifestJson),
            "modlist.html" to modList(files),
        )
        PackZip.write(out, textEntries, overrides, onProgress)

        return InstanceExportResult(
            out, ExportFormat.CURSEFORGE,
            referenced = files.size, stored = overrides.size, skipped = skipped,
            lookupError = lookupError, secrets = excludedSecrets,
        )
    }

    companion object {
        /** A top-level jar under mods/ or a shader/resource pack zip — the referable kinds. */
        fun isReferable(rel: String): Boolean {
            val top = rel.substringBefore('/', "")
            val name = rel.substringAfter('/')
            // Rejects nested entries such as "mods/sub/a.jar". A path with no slash gets top ""
            // and is never referable.
            if ('/' in name) return false // nested → not referable
            return when (top) {
                "mods" -> name.endsWith(".jar")
                "shaderpacks", "resourcepacks" -> name.endsWith(".zip")
                else -> false
            }
        }

        /** `<loader id>-<loader version>`, or null for Vanilla or without a loader version. */
        fun loaderId(instance: Instance): String? {
            // Without a loader version, modLoaders is written as an empty array.
            val lv = instance.loaderVersion ?: return null
            if (instance.loader == LoaderType.VANILLA) return null
            return "${instance.loader.id}-${Mrpack.packLoaderVersion(instance.loader, instance.minecraftVersion, lv)}"
        }

        fun manifestJson(instance: Instance, meta: ExportMeta, files: List<CfFileRef>): JsonObject =
            buildJsonObject {
                putJsonObject("minecraft") {
                    put("version", instance.minecraftVersion)
                    putJsonArray("modLoaders") {
                        loaderId(instance)?.let { id ->
                            addJsonObject { put("id", id); put("primary", true) }
                        }
                    }
                }
                put("manifestType", "minecraftModpack")
                put("manifestVersion", 1)
                // Blank values fall back, e.g. version "" becomes "1.0.0".
                put("name", meta.name.ifBlank { instance.name })
                put("version", meta.version.ifBlank { "1.0.0" })
                put("author", meta.author)
                putJsonArray("files") {
                    for (f in files) addJsonObject {
                        put("projectID", f.projectId)
                        put("fileID", f.fileId)
                        put("required", true)
                    }
                }
                put("overrides", "overrides")
            }

        /** Human-readable HTML mod list. */
        fun modList(files: List<CfFileRef>): String = buildString {
            append("<ul>\n")
            // The sort ignores case, and sortedBy keeps the input order for equal titles.
            for (f in files.sortedBy { it.title.lowercase() }) {
                val label = (f.title.ifBlank { "Project ${f.projectId}" }).html() +
                    (f.author?.takeIf { it.isNotBlank() }?.let { " (by ${it.html()})" } ?: "")
                // Only https URLs become links; anything else is shown as plain text.
                val url = f.url?.takeIf { it.startsWith("https://") }
                if (url != null) append("<li><a href=\"${url.html()}\">$label</a></li>\n")
                else append("<li>$label</li>\n")
            }
            append("</ul>\n")
        }

        /**
         * "&" is replaced first so the entities added after it aren't escaped twice.
         */
        private fun String.html() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
