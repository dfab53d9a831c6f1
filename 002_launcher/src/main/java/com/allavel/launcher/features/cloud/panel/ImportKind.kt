/*
 * Two import kinds, each paired with a lowercase text form, for example WORLD with "world".
 */
package com.allavel.launcher.features.cloud.panel

enum class ImportKind(val wire: String) { INSTANCE("instance"), WORLD("world") }
