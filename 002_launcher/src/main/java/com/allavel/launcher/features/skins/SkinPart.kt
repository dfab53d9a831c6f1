package com.allavel.launcher.features.skins

/** The six visible model parts plus the cape. */
enum class SkinPart { HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, CAPE }
