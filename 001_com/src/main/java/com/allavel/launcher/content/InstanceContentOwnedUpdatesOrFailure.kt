package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException

/**
 * Comme [ownedUpdates], mais rend l'échec sous forme de `Result` au lieu de le propager,
 * apparié au [ContentProvider] de la source. L'annulation est toujours propagée.
 */
suspend fun InstanceContent.ownedUpdatesOrFailure(
    files: List<ContentFile>,
    source: ContentSource,
    instance: Instance,
): Pair<ContentProvider, Result<List<ContentUpdate>>> {
    val ours = files.filter { owns(source, it) }
    // Read outside the try so that a failure still carries its provider.
    val provider = source.provider
    val result = try {
        Result.success(if (ours.isEmpty()) emptyList() else source.updates(instance, ours))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    return provider to result
}
