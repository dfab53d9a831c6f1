/*
 * Sorts saved skins by addedAt, largest first, by passing b before a to compareValues.
 */
package com.allavel.launcher.features.skins

/** Orders the library newest-first. */
internal class SavedSkinAddedAtDescending : Comparator<SavedSkin> {
    override fun compare(a: SavedSkin, b: SavedSkin): Int =
        compareValues(b.addedAt, a.addedAt)
}
