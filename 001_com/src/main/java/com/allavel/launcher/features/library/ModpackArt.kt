package com.allavel.launcher.features.library

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.slf4j.LoggerFactory

/**
 * L'image d'un modpack est une métadonnée de l'instance,
 * résolue depuis le catalogue et mise en cache.
 */
class ModpackArt(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(ModpackArt::class.java)
    private val store = JsonFileStore(
        services.paths.cache.resolve("modpack-art.json"),
        ArtFile.serializer(),
        default = { ArtFile() },
    )
    /**
     * At most two catalog lookups run at once.
     */
    private val limit = Semaphore(permits = 2)

    val state: StateFlow<ArtFile>
        get() = store.state

    suspend fun ensure(instance: Instance) {
        val origin = instance.modpack ?: return
        if (ArtRules.fresh(store.value.instances[instance.id], origin, System.currentTimeMillis())) return
        limit.withPermit {
            // Check again after taking the permit, because another coroutine may have cached this
            // instance while this one waited.
            if (ArtRules.fresh(store.value.instances[instance.id], origin, System.currentTimeMillis())) return
            val url = try {
                when (origin.provider) {
                    ContentProvider.MODRINTH ->
                        ArtRules.pickModrinth(services.modrinth.project(origin.projectId).gallery)
                    ContentProvider.CURSEFORGE ->
                        origin.projectId.toIntOrNull()?.let {
                            ArtRules.pickCurseForge(services.curseforgeApi.mod(it).screenshots)
                        }
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the catch-all below does not swallow it and keep
                // running.
                throw e
            } catch (e: Exception) {
                // Pas d'art joignable : on ne met rien en cache.
                log.debug("Modpack art of {} not found: {}", instance.id, e.toString())
                // Nothing is stored on failure, so the next call tries again.
                return
            }
            // On enregistre aussi l'absence d'image.
            store.update {
                it.copy(instances = it.instances + (instance.id to ArtEntry(
                    provider = origin.provider,
                    projectId = origin.projectId,
                    url = url,
                    cachedAt = System.currentTimeMillis(),
                )))
            }
        }
    }

    companion object {
        /**
         * One shared instance per services, so all callers share the same limit and cache.
         */
        fun of(services: AppServices): ModpackArt = services.feature(ModpackArt::class) { ModpackArt(services) }
    }
}
