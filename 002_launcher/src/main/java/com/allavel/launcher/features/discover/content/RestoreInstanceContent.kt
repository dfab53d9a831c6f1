package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.features.trash.TrashStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

import java.nio.file.Path

/** ripristina un file dal cestino e restituisce il messaggio di conferma */
internal class RestoreInstanceContent(private val hilt: InstanceContent,
                                      private val trashInstance: Instance,
                                      private val trashedPath: Path,
                                      private val trashFile: ContentFile
                                      ): suspend () -> UiText
{
    // The confirmation text is built only after restore returns, so if restore throws, no message
    // is produced.
    override suspend fun invoke(): UiText {
        hilt.restore(trashInstance.id, trashedPath, trashFile.kind)
        return UiText.of(TrashStrings.restored, trashFile.displayName)
    }
}
