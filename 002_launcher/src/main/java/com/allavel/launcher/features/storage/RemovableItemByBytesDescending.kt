/*
 * Orders RemovableItem entries by bytes, largest first; equal byte counts compare as equal.
 */
package com.allavel.launcher.features.storage

object RemovableItemByBytesDescending {

    class Comparator : kotlin.Comparator<RemovableItem> by compareByDescending<RemovableItem>({ it.bytes })
}
