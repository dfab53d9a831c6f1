package com.allavel.launcher.features.discover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Discover state narrowed to ONE instance, shown through the standard [SearchScreen].
 *
 * Backed by a search model **keyed by the instance id** (`searchModel("instance:<id>")`), whose initial query is
 * built from this instance and [type], so two different instances get separate states. The `LaunchedEffect`
 * re-aims the model at this instance and applies [type] when this destination is opened.
 */
class InstanceDiscoverDestination(
    val instanceId: String,
    val type: ProjectType,
) : Destination {
    /**
     * Includes the instance id so each instance gets a distinct destination.
     */
    override val key = "discover-for:$instanceId"
    override val featureId = "library"

    @Composable
    override fun Content(context: FeatureContext) {
        val instancesFile by context.services.instances.state.collectAsState()
        // If the instance is no longer in the list, for example after it is removed, nothing is
        // rendered and the search model is never created.
        val instance = instancesFile.instances.find { it.id == instanceId } ?: return
        // Keyed by instance id so each instance keeps its own search state.
        val model = remember {
            context.services.discover.searchModel(key = "instance:$instanceId") {
                SearchQuery.forInstance(instance, type)
            }
        }
        // Keyed on Unit, this runs once each time the destination enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            // Re-aim at this instance if the model currently targets another one.
            if (model.targetInstanceId != instanceId) model.setTarget(instance)
            // Set on every opening, so the kept per-instance model always starts on [type] rather
            // than the type chosen on the last visit.
            model.setType(type)
        }
        // Modpacks can't be added to an existing instance, so only the content types are offered.
        val types = DiscoverFeature.types.filter { it != ProjectType.MODPACK }
        SourcedSearch(context, "instance:$instanceId", model, types, instance, DiscoverStrings.addContent()) { switch ->
            SearchScreen(
                context = context,
                model = model,
                types = types,
                title = DiscoverStrings.addContent(),
                subtitle = instance.name,
                featureId = featureId,
                showTarget = false,
                headerExtra = switch,
            )
        }
    }
}
