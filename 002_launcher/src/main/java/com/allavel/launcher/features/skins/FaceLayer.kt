package com.allavel.launcher.features.skins

/** Capa a la que pertenece una cara: base, capa (cape) u overlay. */
enum class FaceLayer { BASE, CAPE, OVERLAY }
