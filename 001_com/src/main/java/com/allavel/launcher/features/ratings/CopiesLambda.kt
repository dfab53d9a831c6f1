package com.allavel.launcher.features.ratings

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance

import kotlinx.coroutines.CoroutineScope

// Installed copies of the target across all instances. Uses the cached
// content snapshot of an instance and scans it when none is cached; a
// failed scan leaves that instance without files.
internal class CopiesLambda(
	private val services: AppServices,
	private val target: RatingTarget,
) : suspend (CoroutineScope) -> List<InstalledCopy> {
	override suspend fun invoke(scope: CoroutineScope): List<InstalledCopy> {
		// The instance list is read once, at call time.
		val instances = services.instances.state.value.instances
		return RatingsRules.installedCopies(target, instances) { instance ->
			listOf(instance).scanFiles()
		}
	}

	/**
	 * A cached snapshot wins; a scan runs only when none is cached, and a failed scan gives that
	 * instance no files instead of failing the whole list.
	 */
	private fun List<Instance>.scanFiles() = flatMap { instance ->
		services.content.snapshots.value[instance.id]?.files
			?: runCatching { services.content.scan(instance.id) }
				.getOrNull()
				?.files
			.orEmpty()
	}
}
