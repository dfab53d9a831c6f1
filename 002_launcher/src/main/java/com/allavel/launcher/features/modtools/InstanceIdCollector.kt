package com.allavel.launcher.features.modtools

import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.flow.FlowCollector

/** Opens the content tab of each instance whose id is emitted. */
internal class InstanceIdCollector(private val context: FeatureContext) : FlowCollector<String> {
    /**
     * Runs once per emitted id, and each call pushes that instance's content tab.
     */
    override suspend fun emit(value: String) {
        context.navigator.push(InstanceDestination(value, "content"))
    }
}
