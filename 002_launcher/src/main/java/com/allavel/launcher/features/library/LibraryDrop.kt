package com.allavel.launcher.features.library

import androidx.compose.runtime.internal.StabilityInferred
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/**
 * Where a released library drag lands:
 *   - [ToFolder] — into a folder, or `null` for none.
 *   - [OntoCard] — onto the card `targetId`, in that card's folder.
 */
sealed interface LibraryDrop {
    /**
     * A null folderId means the ungrouped section.
     */
    @StabilityInferred(parameters = 1) data class ToFolder(val folderId: String?) : LibraryDrop
    /**
     * folderId is the target card's folder, null when that card is ungrouped.
     */
    @StabilityInferred(parameters = 1) data class OntoCard(val targetId: String, val folderId: String?) : LibraryDrop
}

/**
 * Resolves a hover-target key (a card id, a folder section key or the Ungrouped key) into a
 * [LibraryDrop]. `shown` is the currently-rendered list, used to look up a hovered card's folder.
 */
internal fun resolveDrop(target: Any, shown: List<Instance>): LibraryDrop? = when {
    // This exact key must be checked before the general String branch, or it would be looked up as
    // a card id and give null.
    target == "\u0000ungrouped" -> LibraryDrop.ToFolder(null)
    target is String && target.startsWith("\u0000folder-") ->
        LibraryDrop.ToFolder(target.removePrefix("\u0000folder-"))
    target is String -> shown.firstOrNull { it.id == target }
        ?.let { LibraryDrop.OntoCard(it.id, it.folderId) }
    else -> null
}

/**
 * Resolves which section a card sits in from its folderId. Returns the Ungrouped key for null or
 * for a folderId naming no known folder.
 */
internal fun sectionKeyOf(folderId: String?, existingFolders: Set<String>): Any =
    if (folderId != null && folderId in existingFolders) LibraryDrag.folderKey(folderId)
    else "\u0000ungrouped"

/**
 * Resolves a pointer position to a hover key.
 *
 * - **Inside a card body** (other than the dragged one) → that card's key.
 * - **Inside the grid but not on a card** (the bottom edge extended by [gap]) → the last box at or
 *   above the pointer, mapped to its section via [sectionOfCard].
 * - **Outside the grid entirely** → null.
 *
 * Empty-folder keys resolve to their folder's key; other sentinel keys are returned as they are.
 */
internal fun hitDropTarget(
    boxes: List<DropBox>,
    draggedId: String,
    px: Float,
    py: Float,
    sectionOfCard: ((String) -> Any?)?,
    gap: Int = 24,
): Any? {
    // minOf and maxOf below throw on an empty list.
    if (boxes.isEmpty()) return null
    val hitBox = boxes.firstOrNull { b ->
        b.key != draggedId && px >= b.x && px < b.x + b.w && py >= b.y && py < b.y + b.h
    }
    val hit = hitBox?.key
        // Not on a card body: the box nearest above the pointer owns this spot.
        ?: run {
            if (sectionOfCard == null) return@run null
            val withinX = px >= boxes.minOf { it.x } && px < boxes.maxOf { it.x + it.w }
            // The extra gap lets a pointer just below the last row still count as inside the grid.
            val withinY = py >= boxes.minOf { it.y } && py < boxes.maxOf { it.y + it.h } + gap
            if (!withinX || !withinY) null
            else boxes.lastOrNull { it.key != draggedId && it.y <= py }?.key
        } ?: return null
    return when {
        hit is String && hit.startsWith("\u0000empty-") ->
            LibraryDrag.folderKey(hit.removePrefix("\u0000empty-"))
        // Already a sentinel section key.
        hit is String && hit.startsWith("\u0000") -> hit
        // Directly on a card body → that card's key.
        hitBox != null -> hit
        hit is String -> sectionOfCard?.invoke(hit)
        else -> null
    }
}

/**
 * The line shown under an instance's name on its library card: the Minecraft version and the
 * loader. The loader version is left out for vanilla instances and while [gettingReady].
 */
internal fun libraryVersionLine(instance: Instance, gettingReady: Boolean): String {
    val loader = if (instance.loader == LoaderType.VANILLA || gettingReady) instance.loader.displayName
        else "${instance.loader.displayName} ${instance.loaderVersion.orEmpty()}".trim()
    return "${instance.minecraftVersion} · $loader"
}

/**
 * Computes the responsive grid's column widths. Given a [spacing] between columns, finds the
 * largest column count whose columns stay at least [min] wide, then — if each of those columns
 * would exceed [max] — bumps to the next count only if the columns would still be at least 90%
 * of [min]. Columns share the remaining width evenly. Below one [min] column the whole width
 * becomes a single column.
 */
internal fun libraryColumnWidths(
    available: Int,
    spacing: Int,
    min: Int,
    max: Int,
): List<Int> {
    if (available <= 0) return listOf(0)

    fun widthFor(columns: Int) =
        (available - spacing * (columns - 1)) / columns

    // n columns fit when n*min + (n-1)*spacing <= available. For example, available 1000, spacing
    // 16 and min 200 give 1016/216 = 4 columns of (1000-48)/4 = 238.
    var columns = ((available + spacing) / (min + spacing)).coerceAtLeast(1)
    // At most one extra column is added, and it may dip to 90% of min. With min 200, that floor is
    // 180.
    if (widthFor(columns) > max && widthFor(columns + 1) >= min * 9 / 10) columns++

    val usable = available - spacing * (columns - 1)
    val base = usable / columns
    val remainder = usable % columns
    // The remainder goes one pixel each to the leading columns, so the widths sum exactly to
    // usable. For example, 953 gives 239, 238, 238, 238.
    return List(columns) { i -> base + if (i < remainder) 1 else 0 }
}
