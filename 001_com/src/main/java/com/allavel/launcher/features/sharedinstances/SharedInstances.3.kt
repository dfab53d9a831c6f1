package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import kotlinx.coroutines.sync.withLock

class SharedInstances(
    private val instances: InstanceManager,
    private val files: SharedFiles,
    private val remote: RemoteSources,
) {

    // Publica una nueva versión; si cambian las categorías o carpetas, primero se guardan en el enlace.
    suspend fun publish(
        instanceId: String,
        changelog: String,
        categories: List<String>? = null,
        folders: List<String>? = null,
        beta: Boolean = false,
    ): SharedVersionSummary = lock(instanceId).withLock {
        val link = requireLink(instanceId, SharedRole.OWNER)
        // Null keeps the link's categories; distinct keeps first occurrences in their order.
        val cats = categories?.distinct() ?: link.categories
        // Folders are lowercased before filtering and dedup, so "Mods" and "mods" become one
        // entry. Null keeps the link's folders, while an empty list clears them.
        val folds = if (folders != null) folders.map { it.lowercase() }
            .filter(SharedRules::isOptionalFolder).distinct() else link.folders
        // List equality depends on order, so reordering categories or folders also saves the link
        // before the manifest is built.
        if (cats != link.categories || folds != link.folders)
            save(link.copy(categories = cats, folders = folds))
        val instance = instances.require(instanceId)
        val built = buildManifest(instance, cats, folds)
        publishBuilt(instanceId, link.code, built, changelog,
            channel = if (beta) "beta" else "stable")
    }

    fun optionalFolders(instanceId: String): List<String> =
        files.optionalFolders(instances.gameDir(instanceId))

    /** Listado de los archivos que se compartirían con las categorías y carpetas dadas. */
    suspend fun preview(
        instanceId: String,
        categories: List<String>,
        folders: List<String>,
    ): SharedFiles.Listing = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.IO,
    ) {
        files.listing(
            instances.gameDir(instanceId), categories,
            folders.filter(SharedRules::isOptionalFolder),
        )
    }

    private suspend fun buildManifest(
        instance: Instance,
        categories: List<String>,
        folders: List<String>,
    ) = files.build(
        instance.id, instances.gameDir(instance.id),
        instance.minecraftVersion, instance.loader.id, instance.loaderVersion,
        categories, remote, folders,
    )
}
