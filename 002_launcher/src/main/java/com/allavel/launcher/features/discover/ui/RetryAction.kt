/*
 * No-argument action that asks the captured search model to retry.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.features.discover.SearchModel

internal class RetryAction(
    private val model: SearchModel,
) : () -> Unit {
    override fun invoke() = model.retry()
}
