package com.allavel.launcher.features.cloudsync

/**
 * What cloud sync carries; [id] is the stored switch value and the `/v1/sync/<id>/<key>` path
 * segment. Sync runs the kinds in this declaration order.
 */
enum class SyncKind(val id: String) {
    INSTANCE("instances"),
    SETTINGS("settings"),
    SKIN("skins"),
    GAME_PROFILE("profiles"),
}
