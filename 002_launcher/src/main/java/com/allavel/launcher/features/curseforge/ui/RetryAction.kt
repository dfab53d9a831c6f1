/*
 * Wraps a search model as a no-argument action that calls its retry.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.features.curseforge.CfSearchModel

internal class RetryAction(private val receiver: CfSearchModel) : () -> Unit {
    override fun invoke() { receiver.retry() }
}
