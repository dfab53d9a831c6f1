package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.InstanceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.slf4j.Logger

class SharedInstances(
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
    private val instances: InstanceManager,
    private val content: () -> InstanceContent?,
    private val files: SharedFiles,
    private val log: Logger,
    private val _status: MutableStateFlow<Map<String, SharedStatus>>,
) {

    /** Sobe os blobs que faltam no servidor e publica o manifesto montado como nova versão. */
    private suspend fun publishBuilt(
        instanceId: String,
        code: String,
        built: BuiltManifest,
        changelog: String,
        channel: String = "stable",
    ): SharedVersionSummary {
        val version = auth.authorized { token ->
            val missing = client.missingBlobs(token, code, built.blobs.keys)
            SharedFiles.forEachParallel(missing) { sha ->
                client.uploadBlob(token, code, sha, built.blobs.getValue(sha))
            }
            client.publish(token, code, built.manifest, changelog, channel)
        }
        val link = requireLink(instanceId, SharedRole.OWNER)
        save(link.copy(current = SharedSnapshot(version.version, version.changelog, built.manifest, version.channel)))
        val owner = ownerStatus(instanceId)
        // This keeps the previous owner summary and records the files left out of this build.
        setStatus(instanceId, SharedStatus.Owner(owner?.summary, null, built.leftOut))
        log.info(
            "Published {} v{} ({} files, {} uploaded)",
            code, version.version, built.manifest.files.size, built.blobs.size,
        )
        return version
    }

    /** Diffe os arquivos locais contra la snapshot del publicado. Null se não há nada a publicar. */
    suspend fun unpublished(instanceId: String): SharedRules.Diff? = withContext(Dispatchers.IO) {
        val link = link(instanceId) ?: return@withContext null
        if (link.role != SharedRole.OWNER) return@withContext null
        val published = link.current?.manifest ?: return@withContext null
        val inst = instances.get(instanceId) ?: return@withContext null
        // Identidade de compartilhamento derivada do próprio install (sha1 → projeto Modrinth/CurseForge).
        val identityBySha = runCatching { content()?.scan(instanceId)?.files ?: emptyList() }
            .getOrDefault(emptyList())
            .mapNotNull {
                val sha = it.sha1 ?: return@mapNotNull null
                val project = when {
                    // If a file has both a Modrinth match and a CurseForge match, Modrinth is
                    // used.
                    it.match != null -> "MODRINTH:${it.match!!.projectId}"
                    it.curseforge != null -> "CURSEFORGE:${it.curseforge!!.projectId}"
                    else -> null
                }
                project?.let { p -> sha to p }
            }.toMap()

        // distinctBy keeps the first entry for each sha1, so when identical content appears under
        // several paths, the first file's project is used.
        val publishedProjectBySha = published.files.distinctBy { it.sha1 }.associate { it.sha1 to it.project }
        val localFiles = files.list(instances.gameDir(instanceId), link.categories, link.folders).map { (relPath, file) ->
            val sha1 = files.sharedSha1(relPath, file)
            // The project recorded at publish time wins over the fresh scan, so a file keeps the
            // identity it was published with.
            val project = publishedProjectBySha[sha1] ?: identityBySha[sha1]
            SharedFile(relPath, 0, sha1, "", project = project)
        }
        val local = SharedManifest(
            schemaVersion = 1,
            mcVersion = inst.minecraftVersion,
            loader = inst.loader.id,
            loaderVersion = if (inst.loader == LoaderType.VANILLA) null else inst.loaderVersion,
            categories = link.categories,
            files = localFiles,
            folders = link.folders,
        )
        // An empty diff returns null, like a missing link, a non-owner role, no published snapshot
        // or an unknown instance.
        SharedRules.diff(published, local).takeUnless { it.isEmpty }
    }

    private fun ownerStatus(instanceId: String): SharedStatus.Owner? =
        _status.value[instanceId] as? SharedStatus.Owner

    companion object
}
