package com.allavel.launcher.features.library

import com.allavel.launcher.core.DeepLinkRouter
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Turns launch arguments into actions: links are routed through [DeepLinkRouter], and a launch
 * argument becomes a [LaunchArgs.Request] emitted on [launchRequests].
 *
 * Obtained through [launchLinks].
 */
class LaunchLinks(exists: (String) -> Boolean) {
    /** Gate for launch links; [exists] reports whether an instance id is known. */
    val gate = LaunchLinkGate(exists)

    /**
     * Unbounded buffer, so trySend never fails for lack of room, and requests sent before anyone
     * collects wait here.
     */
    private val requests = Channel<LaunchArgs.Request>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each request to only one collector.
     */
    val launchRequests: Flow<LaunchArgs.Request> = requests.receiveAsFlow()

    /** Routes a command line's links and its launch request. */
    fun dispatchArgs(args: List<String>, deepLinks: DeepLinkRouter) {
        val routed = LaunchArgs.route(args)
        // Links are routed before the launch request is queued.
        routed.links.forEach(deepLinks::dispatch)
        routed.launch?.let { requests.trySend(it) }
    }
}
