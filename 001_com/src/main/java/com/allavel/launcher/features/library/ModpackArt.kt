package com.allavel.launcher.features.library

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfAsset
import com.allavel.launcher.core.modrinth.GalleryImage
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.slf4j.LoggerFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.components.rememberRemoteImage
import com.allavel.launcher.ui.shell.FeatureContext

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
                    checkedAt = System.currentTimeMillis(),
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

/**
 * The modpack's background art URL for this instance, taken from the [ModpackArt] service state.
 *
 * Returns null unless the Modpack art beta feature is on and the instance comes from a modpack.
 */
@Composable
fun rememberModpackArt(context: FeatureContext, instance: Instance): String? {
    // Returning before the service lookup means no art is fetched while the beta is off or the
    // instance has no modpack.
    if (!rememberBeta(BetaFeature.MODPACK_ART) || instance.modpack == null) return null

    val art = ModpackArt.of(context.services)
    val state by art.state.collectAsState()

    // Keyed on the pack's project id too, so switching the instance to another pack runs the
    // lookup again.
    LaunchedEffect(instance.id, instance.modpack?.projectId) { art.ensure(instance) }

    // Only use the entry when it was looked up for this instance's current pack.
    return state.instances[instance.id]?.takeIf { it.projectId == instance.modpack?.projectId }?.url
}

/**
 * The art, drawn behind the content and covered by a theme-tinted wash; draws nothing until the
 * image has loaded.
 */
@Composable
fun BoxScope.ArtBackdrop(url: String?, strong: Boolean = false) {
    // Returning here also skips the wash, so a missing or still-loading image leaves the content
    // over the plain background.
    val bitmap = rememberRemoteImage(url, targetWidth = 640.dp).value ?: return
    val scheme = MaterialTheme.colorScheme
    Image(
        bitmap = bitmap,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.matchParentSize(),
    )
    // Horizontal wash: most opaque on the left, fading towards the right.
    val surface = scheme.surfaceContainer
    // The three stops are spread evenly across the width; strong raises each one, for example the
    // middle stop goes from 0.70 to 0.82.
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        surface.copy(alpha = if (strong) 0.96f else 0.92f),
                        surface.copy(alpha = if (strong) 0.82f else 0.70f),
                        surface.copy(alpha = if (strong) 0.60f else 0.45f),
                    ),
                ),
            ),
    )
}

/** When a cached art lookup can be reused, and which image of a pack's gallery becomes its art. */
internal object ArtRules {
    /** A lookup (found or not) is reused for a week. */
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    /** True when [entry] was looked up for the pack of [origin] less than [MAX_AGE_MS] ago. */
    fun fresh(entry: ArtEntry?, origin: ModpackOrigin, now: Long): Boolean =
        entry != null && entry.provider == origin.provider && entry.projectId == origin.projectId &&
            now - entry.checkedAt < MAX_AGE_MS

    /** The featured gallery image, else the first one. */
    fun pickModrinth(gallery: List<GalleryImage>): String? =
        (gallery.firstOrNull { it.featured } ?: gallery.firstOrNull())?.url

    /** The first screenshot with a URL. */
    fun pickCurseForge(screenshots: List<CfAsset>): String? =
        screenshots.firstNotNullOfOrNull { it.url?.takeIf(String::isNotBlank) }
}
