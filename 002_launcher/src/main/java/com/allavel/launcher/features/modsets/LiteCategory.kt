/*
 * Lists the five fixed categories a LiteMod can be assigned to.
 */
package com.allavel.launcher.features.modsets

enum class LiteCategory { SHADERS, PARTICLES, AMBIENCE, VISUALS, WORLD_DETAIL }
