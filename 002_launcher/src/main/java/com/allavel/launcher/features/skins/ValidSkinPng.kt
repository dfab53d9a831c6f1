package com.allavel.launcher.features.skins

/**
 * Un PNG de skin validé, avec ses pixels décodés.
 */
class ValidSkinPng internal constructor(val bytes: ByteArray, val pixels: SkinPixels) {
    /**
     * Sizes come from the decoded pixels: 64×32 makes legacy true, 64×64 false.
     */
    val width: Int get() = pixels.width
    val height: Int get() = pixels.height
    /** `true` si la hauteur vaut la moitié de la largeur (ancien format). */
    val legacy: Boolean get() = height == width / 2
}
