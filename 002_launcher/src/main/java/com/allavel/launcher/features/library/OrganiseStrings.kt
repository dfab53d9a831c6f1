/*
 * Holds paired English and Spanish texts for the library's sort control, tag filtering, tag
 * management, manual reordering and tag colour palette. The two lookups at the end map enum values
 * to these texts. Both are `when` expressions with no else branch, so adding a TagColor or
 * LibrarySort constant stops compilation until a matching text and branch are added here.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.core.settings.LibrarySort
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.TagColor

/**
 * Strings for how the library is sorted, filtered and organised — the sort
 * control, tag filtering, and the tag-management and move menus.
 */
internal object OrganiseStrings {
    // Sorting
    val sort = Tr("Sort", "Ordenar")
    val sortRecent = Tr("Recently played", "Jugadas recientemente")
    val sortName = Tr("Name", "Nombre")
    val sortCustom = Tr("Custom order", "Orden propio")
    /**
     * Names two drag targets: another position in the list, or a folder.
     */
    val sortHint = Tr(
        "Drag a card to arrange your own order, or onto a folder to move it there.",
        "Arrastra una tarjeta para crear tu propio orden, o a una carpeta para moverla allí.",
    )

    // Tag filtering + management
    val allTags = Tr("All", "Todas")
    val tags = Tr("Tags", "Etiquetas")
    /**
     * Differs from tags only by the trailing ellipsis; the Spanish text keeps the same ellipsis.
     */
    val tagsMenu = Tr("Tags…", "Etiquetas…")
    val manageTags = Tr("Manage tags", "Gestionar etiquetas")
    val newTag = Tr("New tag", "Nueva etiqueta")
    val tagName = Tr("Tag name", "Nombre de la etiqueta")
    val editTag = Tr("Edit tag", "Editar etiqueta")
    val deleteTag = Tr("Delete tag", "Eliminar etiqueta")
    val noTags = Tr(
        "No tags yet. Tags have a colour and can be put on any number of instances.",
        "Todavía no hay etiquetas. Las etiquetas tienen un color y se pueden poner en cualquier número de instancias.",
    )

    // Manual arrange
    val moveEarlier = Tr("Move earlier", "Mover antes")
    val moveLater = Tr("Move later", "Mover después")
    val moveFolderUp = Tr("Move folder up", "Subir carpeta")
    val moveFolderDown = Tr("Move folder down", "Bajar carpeta")

    // Tag colours. One word per palette entry.
    val colour = Tr("Colour", "Color")
    val red = Tr("Red", "Rojo")
    val orange = Tr("Orange", "Naranja")
    val yellow = Tr("Yellow", "Amarillo")
    val green = Tr("Green", "Verde")
    val teal = Tr("Teal", "Verde azulado")
    val blue = Tr("Blue", "Azul")
    val purple = Tr("Purple", "Morado")
    val pink = Tr("Pink", "Rosa")
    val grey = Tr("Grey", "Gris")

    /**
     * Picks the palette word for a colour; for example TagColor.TEAL returns teal, which reads
     * "Teal" in English and "Verde azulado" in Spanish.
     */
    fun colourName(c: TagColor): Tr = when (c) {
        TagColor.RED -> red
        TagColor.ORANGE -> orange
        TagColor.YELLOW -> yellow
        TagColor.GREEN -> green
        TagColor.TEAL -> teal
        TagColor.BLUE -> blue
        TagColor.PURPLE -> purple
        TagColor.PINK -> pink
        TagColor.GREY -> grey
    }

    /**
     * Gives the label for each sort mode, e.g. LibrarySort.CUSTOM yields "Custom order".
     */
    fun sortLabel(s: LibrarySort): Tr = when (s) {
        LibrarySort.RECENT -> sortRecent
        LibrarySort.NAME -> sortName
        LibrarySort.CUSTOM -> sortCustom
    }
}
