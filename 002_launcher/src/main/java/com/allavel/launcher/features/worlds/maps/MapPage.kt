/*
 * Pairs a read-only list of CfMod entries with a separate Long total.
 */
package com.allavel.launcher.features.worlds.maps

import com.allavel.launcher.core.curseforge.CfMod

internal class MapPage(val mods: List<CfMod>, val total: Long)
