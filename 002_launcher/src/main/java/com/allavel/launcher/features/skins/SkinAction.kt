package com.allavel.launcher.features.skins

/** Long-running skin operation currently in progress. */
enum class SkinAction { LOADING, UPLOADING, RESETTING, CAPE }
