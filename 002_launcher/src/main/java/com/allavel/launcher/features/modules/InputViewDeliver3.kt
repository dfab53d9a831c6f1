/*
 * A no-argument callback that hands its captured holder, node and env to inputViewDeliver on every
 * call.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.InputNode

internal class InputViewDeliver3(
    private val holder: InputHolder,
    private val node: InputNode,
    private val env: NodeEnv,
) : () -> Unit {
    override fun invoke() {
        inputViewDeliver(holder, node, env)
    }
}
