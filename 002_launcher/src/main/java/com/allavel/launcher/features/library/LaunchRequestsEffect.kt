package com.allavel.launcher.features.library

import com.allavel.launcher.ui.shell.FeatureContext

/** Hands each launch request emitted by [links] to the feature's collector until
 * the flow completes. */
internal suspend fun launchRequestsEffect(links: LaunchLinks, context: FeatureContext) {
    // Suspends the caller until the flow completes; cancelling the caller stops collection.
    links.launchRequests.collect(LaunchRequestCollector(context))
}
