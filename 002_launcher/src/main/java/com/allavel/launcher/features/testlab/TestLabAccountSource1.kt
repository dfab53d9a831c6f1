/*
 * Exposes a TestLab's selectedAccount() as a no-argument function returning a LaunchAccount.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.launch.LaunchAccount

internal class TestLabAccountSource1(private val receiver: TestLab) : () -> LaunchAccount {
    override operator fun invoke(): LaunchAccount = receiver.selectedAccount()
}
