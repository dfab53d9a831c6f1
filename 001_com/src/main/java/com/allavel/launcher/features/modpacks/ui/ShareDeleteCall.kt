/*
 * Deletes a share by its code with a supplied token; ShareDeleteTask passes its invoke to
 * services.allavel.authorized.
 */
package com.allavel.launcher.features.modpacks.ui

import com.allavel.launcher.features.modpacks.ModpackServices
import com.allavel.launcher.features.modpacks.share.LocalShare

internal class ShareDeleteCall(
    private val modpacks: ModpackServices,
    private val share: LocalShare,
) {
    suspend operator fun invoke(token: String) {
        modpacks.shares.delete(token, share.code)
    }
}
