package com.allavel.launcher.features.skins

/** Normal de cada cara de la malla. */
enum class FaceDir(val normal: Vec3) {
    FRONT(Vec3(0f, 0f, 1f)),
    BACK(Vec3(0f, 0f, -1f)),
    /**
     * RIGHT faces negative x and LEFT faces positive x.
     */
    RIGHT(Vec3(-1f, 0f, 0f)),
    LEFT(Vec3(1f, 0f, 0f)),
    TOP(Vec3(0f, 1f, 0f)),
    BOTTOM(Vec3(0f, -1f, 0f)),
}
