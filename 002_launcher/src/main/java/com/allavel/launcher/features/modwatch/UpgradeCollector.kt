package com.allavel.launcher.features.modwatch

import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Colector de "Cambiar versión…": abre el asistente con el valor recibido.
 */
internal class UpgradeCollector(
    private val ctx: FeatureContext,
) : FlowCollector<String> {
    /**
     * Every emitted value opens the wizard again, passing the value as received.
     */
    override suspend fun emit(value: String) {
        openUpgrade(ctx, value)
    }
}
