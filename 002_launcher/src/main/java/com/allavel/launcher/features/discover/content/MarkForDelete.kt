package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState

import com.allavel.launcher.content.ContentFile

internal class MarkForDelete(
    private val file: ContentFile,
    private val toDelete: MutableState<ContentFile?>
) : () -> Unit {
    override fun invoke() {
        // Only records the pending file, replacing any earlier one; nothing is deleted here.
        toDelete.value = file
    }
}
