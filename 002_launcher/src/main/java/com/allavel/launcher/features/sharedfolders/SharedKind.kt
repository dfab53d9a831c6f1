/*
 * Lists the instance subfolders that can be shared, each giving its folder name inside the
 * instance directory, a title and an optional warning.
 */
package com.allavel.launcher.features.sharedfolders

import com.allavel.launcher.i18n.Tr

enum class SharedKind(
    /** The folder name inside the instance directory. */
    val folder: String,
    /** Display name. */
    val title: Tr,
    /** Optional warning for this kind. */
    val warning: Tr? = null,
) {
    RESOURCEPACKS("resourcepacks", Tr("Resource packs", "Paquetes de recursos")),
    SHADERPACKS("shaderpacks", Tr("Shader packs", "Shaders")),
    SCREENSHOTS("screenshots", Tr("Screenshots", "Capturas")),
    SCHEMATICS("schematics", Tr("Schematics", "Esquemas")),
    /**
     * SAVES is the only kind that sets a warning; every other kind leaves it null by default.
     */
    SAVES("saves",
        Tr("Worlds (saves)", "Mundos (saves)"),
        Tr(
            "Opening a world in a newer Minecraft version upgrades it for good, and a world open in " +
                "two instances at once can be damaged. Only share worlds between instances of the same version.",
            "Abrir un mundo en una versión más nueva de Minecraft lo actualiza para siempre, y un mundo " +
                "abierto en dos instancias a la vez puede dañarse. Comparte mundos solo entre instancias de la misma versión.",
        ),
    ),
}
