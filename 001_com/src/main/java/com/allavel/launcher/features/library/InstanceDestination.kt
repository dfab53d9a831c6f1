package com.allavel.launcher.features.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Detail page destination for a single instance. Observes the instances state so
 * the page updates live, and pops itself off the stack if the instance is removed.
 */
class InstanceDestination(
    val instanceId: String,
    val initialTab: String? = null,
) : Destination {
    /**
     * The key embeds the instance id, so pages for different instances get distinct keys.
     */
    override val key: String = "instance:$instanceId"
    override val featureId: String = LibraryFeature.id

    companion object {
        /** Initial tab value that opens the detail page on its settings tab. */
        const val SETTINGS_TAB = "settings"
    }

    @Composable
    override fun Content(context: FeatureContext) {
        val instances = context.services.instances.state.collectAsState().value
        val instance = instances.instances.firstOrNull { it.id == instanceId }
        if (instance == null) {
            // The instance no longer exists — close the page.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Nothing is drawn while the pop is pending. LaunchedEffect(Unit) starts once while
            // this branch stays composed, so recompositions do not pop again.
            return
        }
        InstanceScreen(context, instance, initialTab)
    }
}
