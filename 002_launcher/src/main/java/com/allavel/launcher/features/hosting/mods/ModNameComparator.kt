/*
 * Orders installed server mods by display name for the collector's sorted list.
 */
package com.allavel.launcher.features.hosting.mods

import java.util.Comparator

/** Sorts mods by display name, case-insensitively. */
internal class ModNameComparator : Comparator<InstalledServerMod> {
    /**
     * Both names are lowercased first, so "JEI" and "jei" compare equal.
     */
    override fun compare(a: InstalledServerMod, b: InstalledServerMod): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
