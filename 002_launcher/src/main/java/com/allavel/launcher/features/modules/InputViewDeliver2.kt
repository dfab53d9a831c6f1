/*
 * Packs holder, node and env into a no-argument callback that calls inputViewDeliver at once, with
 * no delay.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.InputNode

internal class InputViewDeliver2(
    private val holder: InputHolder,
    private val node: InputNode,
    private val env: NodeEnv,
) : () -> Unit {
    override fun invoke() {
        inputViewDeliver(holder, node, env)
    }
}
