package com.allavel.launcher.features.discover.conflicts

import com.allavel.launcher.i18n.Tr

/**
 * The user-facing text of the conflict feature, as literal [Tr] strings.
 *
 * The invariants these strings express (which groups conflict, the overlap check) live in
 * [ConflictGroups]; keep this file to the words.
 */
object ConflictStrings {

    /** "Overlaps with %s (%s)" — installed title, then the group's plain-language reason. */
    val overlaps = Tr("Overlaps with %s (%s)", "Se solapa con %s (%s)")

    /** Label for hiding overlapping mods. */
    val hide = Tr("Hide mods that overlap", "Ocultar mods que se solapan")

    /** Count of overlapping results that were hidden. */
    val hidden = Tr("%d overlapping hidden", "%d que se solapan ocultos")

    // One plain, user-facing reason line per conflict group.

    val minimap = Tr("both are minimaps", "ambos son minimapas")
    /**
     * Each reason fills the second %s of overlaps, giving "Overlaps with JourneyMap (both are
     * world maps)". Keep them lowercase clauses with no final period, in both languages. Every
     * group in ConflictGroups.all points at one of these.
     */
    val worldMap = Tr("both are world maps", "ambos son mapas del mundo")
    val renderer = Tr("both replace the renderer", "ambos sustituyen el motor de renderizado")
    val shaders = Tr("both load shaders", "ambos cargan shaders")
    val lighting = Tr("both replace the lighting engine", "ambos sustituyen el motor de iluminación")
    val recipes = Tr("both are recipe viewers", "ambos son visores de recetas")
    val zoom = Tr("both add zoom", "ambos añaden zoom")
    val sorting = Tr("both sort inventories", "ambos ordenan inventarios")
    val dynamicLights = Tr("both add dynamic lights", "ambos añaden luces dinámicas")
}
