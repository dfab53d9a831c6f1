/*
 * Groups the comparator's labels and its performance-cost texts, each given as an English and a
 * Spanish string.
 */
package com.allavel.launcher.features.discover.compare

import com.allavel.launcher.i18n.Tr

/** Texts of the before/after comparator and its performance-cost note. */
object CompareStrings {

    val title = Tr("Before / after", "Antes / después")
    val hint = Tr("Drag across the picture (or use the slider) to compare.", "Arrastra sobre la imagen (o usa el control) para comparar.")
    val left = Tr("Left picture", "Imagen izquierda")
    val right = Tr("Right picture", "Imagen derecha")
    /**
     * The %d placeholder in both languages needs an integer argument when formatted, such as the
     * picture number.
     */
    val image = Tr("Picture %d", "Imagen %d")
    val divider = Tr("Comparison divider", "Divisor de la comparación")
    val position = Tr("%d percent of the left picture", "%d por ciento de la imagen izquierda")

    /**
     * The %s placeholder needs a text argument.
     */
    val cost = Tr("Performance cost: %s", "Coste de rendimiento: %s")
    val costHint = Tr(
        "From the author's tags; your hardware and settings decide in the end.",
        "Según las etiquetas del autor; al final lo deciden tu equipo y tus ajustes.",
    )
    /**
     * Five labels that match the five CostTier values by name and order.
     */
    val veryLow = Tr("very low", "muy bajo")
    val low = Tr("low", "bajo")
    val medium = Tr("medium", "medio")
    val high = Tr("high", "alto")
    val veryHigh = Tr("very high", "muy alto")
}
