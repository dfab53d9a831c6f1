package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/**
 * Copy shared by the Cloud components.
 */
object CloudUiStrings {
    /**
     * Each entry holds English first and Spanish second, like the other Cloud string objects.
     */
    val copy = Tr("Copy", "Copiar")
    val copied = Tr("Copied", "Copiado")
    val show = Tr("Show", "Mostrar")
    val hide = Tr("Hide", "Ocultar")

    /** Shown with a secret that is displayed only once. */
    val shownOnce = Tr(
        "This is shown only once. Copy it now and keep it somewhere safe.",
        "Esto solo se muestra una vez. Cópialo ahora y guárdalo en un lugar seguro.",
    )

    /** Acknowledgement for a one-time secret. */
    val savedIt = Tr("I've saved it", "Ya lo he guardado")

    /** Typed-confirmation prompt. %s is the text to type. */
    val typeToConfirm = Tr("Type \"%s\" to confirm", "Escribe \"%s\" para confirmar")
}
