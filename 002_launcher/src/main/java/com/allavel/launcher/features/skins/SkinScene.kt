/*
 * Holds a skin image and an optional cape for rendering. Skins with width twice their height are
 * treated as legacy, and their hat area is cleared when it is fully opaque. Faces come from
 * SkinModel. textureOf and scaleOf then choose the cape or skin image and its texel multiplier for
 * each face's layer.
 */
package com.allavel.launcher.features.skins

class SkinScene(skin: SkinPixels, val slim: Boolean, cape: SkinPixels? = null) {
    /**
     * A 64x32 skin gives 32*2 == 64, so it is legacy.
     */
    val legacy = skin.height * 2 == skin.width
    val skin = prepare(skin, legacy)
    /**
     * A cape without a 2:1 shape at a multiple of 64 wide is dropped, so faces never asks for cape
     * faces.
     */
    val cape = cape?.takeIf { isCapeTexture(it) }
    /**
     * A 128-wide skin gives 2; init makes the width a multiple of 64.
     */
    private val scale = skin.width / 64   // texel multiplier (HD skins)
    private val capeScale = (this.cape?.width ?: 64) / 64
    init {
        require(skin.width >= 64 && skin.width % 64 == 0 && (legacy || skin.height == skin.width)) {
            "Skin must be 64x64 or 64x32 (or a multiple)"
        }
    }

    fun faces(showCape: Boolean): List<ModelFace> = SkinModel.faces(slim, legacy, showCape && cape != null)

    /**
     * The !! holds for faces from this scene, because faces only includes cape faces when cape is
     * non-null.
     */
    internal fun textureOf(face: ModelFace) = if (face.layer == FaceLayer.CAPE) cape!! else skin
    internal fun scaleOf(face: ModelFace) = if (face.layer == FaceLayer.CAPE) capeScale else scale

    companion object {
        fun isCapeTexture(p: SkinPixels) = p.width >= 64 && p.width % 64 == 0 && p.height * 2 == p.width

        /** Legacy skins whose hat area is fully opaque get that area made transparent. */
        private fun prepare(skin: SkinPixels, legacy: Boolean): SkinPixels {
            if (!legacy) return skin
            val s = skin.width / 64
            val xs = 32 * s until 64 * s
            val ys = 0 until 16 * s
            // Any hat pixel with alpha below 128 means the hat is already see-through, so the skin
            // is kept as it is.
            if (ys.any { y -> xs.any { x -> skin.get(x, y) ushr 24 < 128 } }) return skin
            val argb = skin.argb.copyOf()
            // The mask keeps the colour and sets alpha to zero.
            for (y in ys) for (x in xs) argb[y * skin.width + x] = argb[y * skin.width + x] and 0x00FFFFFF
            return SkinPixels(skin.width, skin.height, argb)
        }
    }
}
