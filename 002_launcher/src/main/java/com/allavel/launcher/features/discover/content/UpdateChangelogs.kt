package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** Fetch the version-by-version notes covering an update. */
internal suspend fun loadUpdateChangelogs(
    context: FeatureContext,
    instance: Instance,
    update: ContentUpdate,
): List<VersionChangelog> = context.services.content.changelogs(instance, update)
