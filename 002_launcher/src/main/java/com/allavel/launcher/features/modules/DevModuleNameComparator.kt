package com.allavel.launcher.features.modules

/** Case-insensitive display-name ordering for development modules. */
internal class DevModuleNameComparator : Comparator<DevModule> {
    /**
     * Names equal ignoring case compare as 0, so their order depends on the sort's stability.
     */
    override fun compare(a: DevModule, b: DevModule): Int =
        compareValues(a.manifest.name.lowercase(), b.manifest.name.lowercase())
}
