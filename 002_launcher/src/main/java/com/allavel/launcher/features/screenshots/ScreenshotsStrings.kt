/*
 * Pairs each piece of user-facing text for the Screenshots tab with its English and Spanish
 * wording in a Tr value. Some entries carry printf-style placeholders such as %s or %d that must
 * be filled in when the text is shown.
 */
package com.allavel.launcher.features.screenshots

import com.allavel.launcher.i18n.Tr

/** The Screenshots tab's strings, bilingual. */
object ScreenshotsStrings {

    val tab = Tr(en = "Screenshots", es = "Capturas")

    val refresh = Tr(en = "Refresh", es = "Actualizar")

    val empty = Tr(en = "No screenshots yet", es = "Aún no hay capturas")

    val emptyBody =
        Tr(
            en = "Press F2 in game to take a screenshot; it appears here.",
            es = "Pulsa F2 en el juego para hacer una captura; aparecerá aquí.",
        )

    /**
     * The %d takes the number of screenshots, and countOne exists so that exactly one reads as
     * singular instead of "1 screenshots".
     */
    val count = Tr(en = "%d screenshots", es = "%d capturas")

    val countOne = Tr(en = "1 screenshot", es = "1 captura")

    val loadError =
        Tr(
            en = "Could not read the screenshots: %s",
            es = "No se pudieron leer las capturas: %s",
        )

    val copyImage = Tr(en = "Copy image", es = "Copiar imagen")

    val imageCopied =
        Tr(
            en = "Image copied to the clipboard",
            es = "Imagen copiada al portapapeles",
        )

    val showInFolder = Tr(en = "Show in folder", es = "Mostrar en la carpeta")

    val deleteTitle =
        Tr(
            en = "Delete %s?",
            es = "¿Eliminar %s?",
        )

    /**
     * This wording matches the Delete action, which files screenshots into the trash under
     * Screenshots.TRASH_CATEGORY instead of erasing them.
     */
    val deleteBody =
        Tr(
            en = "The screenshot is moved to the launcher trash.",
            es = "La captura se mueve a la papelera del launcher.",
        )

    val previous = Tr(en = "Previous", es = "Anterior")

    val next = Tr(en = "Next", es = "Siguiente")

    val tooLarge =
        Tr(
            en = "This image is too large to preview.",
            es = "Esta imagen es demasiado grande para la vista previa.",
        )
}
