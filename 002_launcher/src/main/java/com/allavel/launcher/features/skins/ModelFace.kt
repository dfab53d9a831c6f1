package com.allavel.launcher.features.skins

/** Una cara de la malla: la región UV de la textura y las esquinas en el espacio del modelo. */
data class ModelFace(
    val part: SkinPart,
    val dir: FaceDir,
    val layer: FaceLayer,
    val src: UvRect,
    val corners: List<Vec3>,
    val normal: Vec3,
)
