/*
 * Turns each emitted instance id into navigation by pushing an InstanceDestination for that id
 * with "content" onto the feature's navigator.
 */
package com.allavel.launcher.features.modtools

import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.flow.FlowCollector

private class ModToolsEffectCollector(private val context: FeatureContext) : FlowCollector<String> {
    override suspend fun emit(id: String) { context.navigator.push(InstanceDestination(id, "content")) }
}
