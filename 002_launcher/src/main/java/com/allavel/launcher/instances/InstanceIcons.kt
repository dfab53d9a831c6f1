package com.allavel.launcher.instances

/**
 * The fixed icon set for an instance avatar plus the "custom image" marker.
 *
 * Icons are identified by string ids; [CUSTOM] is a real value rather than a
 * null marker.
 */
object InstanceIcons {

    /** Built-in icon ids. The first entry is [DEFAULT]. */
    val BUILTIN: List<String> = listOf(
        "cube",
        "grass",
        "pickaxe",
        "shield",
        "diamond",
        "castle",
        "rocket",
        "flask",
        "tree",
        "flame",
        "bolt",
        "star",
        "terrain",
        "map",
        "pets",
        "music",
    )

    /** The default avatar (the cube). */
    const val DEFAULT = "cube"

    /** The marker icon value indicating a custom image is used instead of a built-in icon. */
    const val CUSTOM = "custom"
}
