/*
 * Uploads the pack file, reading the title from titleState when the call runs, so the latest edit
 * is sent, and returns the created share.
 */
package com.allavel.launcher.features.modpacks.ui

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modpacks.ModpackServices
import com.allavel.launcher.features.modpacks.share.ShareCreated
import java.nio.file.Path

internal class ShareUploadCall(
    private val modpacks: ModpackServices,
    private val file: Path,
    private val titleState: MutableState<String>,
) {
    suspend operator fun invoke(token: String): ShareCreated {
        return modpacks.shares.upload(token, file, titleState.value)
    }
}
