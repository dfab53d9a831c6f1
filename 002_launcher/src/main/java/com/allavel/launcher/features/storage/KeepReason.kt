package com.allavel.launcher.features.storage

/** Why a file is kept. */
enum class KeepReason { VERSION_JSON_UNREADABLE, ASSET_INDEX_MISSING, GAME_RUNNING }
