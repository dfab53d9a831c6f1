package com.allavel.launcher.features.hosting.share

/** One selectable target: its kind, address, title and version label. */
internal data class Choice(val kind: ShareKind, val host: String, val port: Int, val title: String, val version: String)
