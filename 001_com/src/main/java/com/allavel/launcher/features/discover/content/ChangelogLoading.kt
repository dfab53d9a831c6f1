package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Loads the changelogs for a content update through the feature's content service.
 */
internal suspend fun loadChangelogs(
    context: FeatureContext,
    instance: Instance,
    update: ContentUpdate,
): List<VersionChangelog> =
    context.services.content.changelogs(instance, update)
