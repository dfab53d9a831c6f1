/*
 * Wraps the view model's loadAll as a suspend function of a CoroutineScope, which it ignores.
 */
package com.allavel.launcher.features.cloud.account

import kotlinx.coroutines.CoroutineScope

internal class AccountLoadAllAction(private val vm: AccountViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { vm.loadAll() }
}
