package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.features.trash.TrashStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/** Restores a trashed entry of [instance] and returns the message to show for it. */
internal suspend fun restoreTrashedFile(
    content: InstanceContent,
    instance: Instance,
    trashed: Path,
    file: ContentFile,
): UiText {
    // The restore runs first, so if it throws, no restored message is returned. The message names
    // the file by its display name, not by the trashed path.
    content.restore(instance.id, trashed, file.kind)
    return UiText.of(TrashStrings.restored, file.displayName)
}
