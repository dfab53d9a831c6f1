package com.allavel.launcher.features.cloud.panel

/** A player reported by the panel: name, with optional UUID and level. */
data class PanelPlayer(val name: String, val uuid: String? = null, val level: Int? = null)
