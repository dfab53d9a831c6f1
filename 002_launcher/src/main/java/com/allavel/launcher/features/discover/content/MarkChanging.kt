package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState

import com.allavel.launcher.content.ContentFile

internal class MarkChanging(
    private val file: ContentFile,
    private val changing: MutableState<ContentFile?>
) : () -> Unit {
    override fun invoke() {
        // Overwrites any file already marked, so only one file is changing at a time.
        changing.value = file
    }
}
