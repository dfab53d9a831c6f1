package com.allavel.launcher.features.skins

import kotlin.math.cos
import kotlin.math.sin

/**
 * The classic Minecraft player rig as cube-faces: hat inflated by 0.5,
 * other overlay layers by 0.25, the cape tilted 10° back, slim or wide
 * arms, and mirrored left limbs for legacy skins. Coordinates use model
 * units where the player stands on y=0, total height 32.
 *
 * [faces] is cached per flag combination.
 */
object SkinModel {

    /** Total player height in model units. */
    const val HEIGHT = 32f

    const val HAT_INFLATE = 0.5f
    const val LAYER_INFLATE = 0.25f
    const val CAPE_TILT_DEGREES = 10f

    private class Box(val u: Int, val v: Int, val w: Int, val h: Int, val d: Int)

    private val cache = HashMap<Triple<Boolean, Boolean, Boolean>, List<ModelFace>>()

    /** Faces for this slim/legacy/cape combination, built once and memoized. */
    fun faces(slim: Boolean, legacy: Boolean, cape: Boolean): List<ModelFace> =
        synchronized(cache) {
            /**
             * Holds the cache lock while building, so concurrent first calls build each
             * combination once. At most eight keys exist, and every caller with the same flags
             * gets the same list instance.
             */
            cache.getOrPut(Triple(slim, legacy, cape)) { build(slim, legacy, cape) }
        }

    private fun build(slim: Boolean, legacy: Boolean, withCape: Boolean): List<ModelFace> {
        val arm = if (slim) 3 else 4
        val out = ArrayList<ModelFace>(150)

        class Placed(
            val part: SkinPart,
            val min: Vec3,
            val base: Box,
            val overlay: Box?,
            val mirrorLegacy: Boolean,
        )

        val parts = listOf(
            Placed(SkinPart.HEAD, Vec3(-4f, 24f, -4f), Box(0, 0, 8, 8, 8), Box(32, 0, 8, 8, 8), false),
            Placed(SkinPart.BODY, Vec3(-4f, 12f, -2f), Box(16, 16, 8, 12, 4), if (legacy) null else Box(16, 32, 8, 12, 4), false),
            Placed(SkinPart.RIGHT_ARM, Vec3(-4f - arm, 12f, -2f), Box(40, 16, arm, 12, 4), if (legacy) null else Box(40, 32, arm, 12, 4), false),
            Placed(SkinPart.LEFT_ARM, Vec3(4f, 12f, -2f), if (legacy) Box(40, 16, arm, 12, 4) else Box(32, 48, arm, 12, 4), if (legacy) null else Box(48, 48, arm, 12, 4), legacy),
            Placed(SkinPart.RIGHT_LEG, Vec3(-4f, 0f, -2f), Box(0, 16, 4, 12, 4), if (legacy) null else Box(0, 32, 4, 12, 4), false),
            Placed(SkinPart.LEFT_LEG, Vec3(0f, 0f, -2f), if (legacy) Box(0, 16, 4, 12, 4) else Box(16, 48, 4, 12, 4), if (legacy) null else Box(0, 48, 4, 12, 4), legacy),
        )

        for (p in parts) {
            val max = Vec3(p.min.x + p.base.w, p.min.y + p.base.h, p.min.z + p.base.d)
            addBox(out, p.part, FaceLayer.BASE, p.base, p.min, max, p.mirrorLegacy) { it }
        }
        // Overlays are added only after every base face, so the list holds all base faces, then
        // overlays, then the cape.
        for (p in parts) {
            val o = p.overlay ?: continue
            val grow = if (p.part == SkinPart.HEAD) HAT_INFLATE else LAYER_INFLATE
            val min = Vec3(p.min.x - grow, p.min.y - grow, p.min.z - grow)
            val max = Vec3(p.min.x + o.w + grow, p.min.y + o.h + grow, p.min.z + o.d + grow)
            addBox(out, p.part, FaceLayer.OVERLAY, o, min, max, false) { it }
        }

        if (withCape) {
            val angle = Math.toRadians(CAPE_TILT_DEGREES.toDouble())
            val c = cos(angle).toFloat()
            val s = sin(angle).toFloat()
            // The pivot sits on top of the body (y = 24), 0.5 behind its back face at z = -2.
            val pivot = Vec3(0f, 24f, -2.5f)
            // Example: the cape's bottom edge at local y = -16 lands at y ≈ 24 - 15.76 = 8.24 and
            // z ≈ -2.5 - 2.78 = -5.28, swung back from the body.
            val place: (Vec3) -> Vec3 = { p ->
                // Turn the cape half-way round y, tilt it about x, then
                // move it to the shoulder pivot.
                val x1 = -p.x
                val z1 = -p.z
                Vec3(x1, p.y * c - z1 * s, p.y * s + z1 * c) + pivot
            }
            addBox(
                out, SkinPart.CAPE, FaceLayer.CAPE,
                Box(0, 0, 10, 16, 1),
                Vec3(-5f, -16f, 0f), Vec3(5f, 0f, 1f),
                mirror = false, transform = place,
            )
        }
        return out
    }

    /**
     * Emit the six faces of one axis-aligned box. [transform] maps a local
     * vertex (built on the `[min, max]` corners) to world space; the same
     * transform is applied to the face normal, derived as the transformed
     * origin→normal direction (exact for affine transforms).
     */
    private fun addBox(
        out: MutableList<ModelFace>,
        part: SkinPart,
        layer: FaceLayer,
        t: Box,
        min: Vec3,
        max: Vec3,
        mirror: Boolean,
        transform: (Vec3) -> Vec3,
    ) {
        val x0 = min.x; val y0 = min.y; val z0 = min.z
        val x1 = max.x; val y1 = max.y; val z1 = max.z
        val u = t.u; val v = t.v; val w = t.w; val h = t.h; val d = t.d

        // Standard box unwrap. For the head Box(0,0,8,8,8): right at (0,8), front (8,8), left
        // (16,8), back (24,8), top (8,0), bottom (16,0), each 8x8.
        val front = UvRect(u + d, v + d, w, h)
        val back = UvRect(u + 2 * d + w, v + d, w, h)
        val right = UvRect(u, v + d, d, h)
        val left = UvRect(u + d + w, v + d, d, h)
        val top = UvRect(u + d, v, w, d)
        val bottom = UvRect(u + d + w, v, w, d)

        // Four corners per face, top edge first.
        val geometry: List<Pair<FaceDir, List<Vec3>>> = listOf(
            FaceDir.FRONT to listOf(c(x0, y1, z1), c(x1, y1, z1), c(x1, y0, z1), c(x0, y0, z1)),
            FaceDir.BACK to listOf(c(x1, y1, z0), c(x0, y1, z0), c(x0, y0, z0), c(x1, y0, z0)),
            FaceDir.RIGHT to listOf(c(x0, y1, z0), c(x0, y1, z1), c(x0, y0, z1), c(x0, y0, z0)),
            FaceDir.LEFT to listOf(c(x1, y1, z1), c(x1, y1, z0), c(x1, y0, z0), c(x1, y0, z1)),
            FaceDir.TOP to listOf(c(x0, y1, z0), c(x1, y1, z0), c(x1, y1, z1), c(x0, y1, z1)),
            FaceDir.BOTTOM to listOf(c(x0, y0, z0), c(x1, y0, z0), c(x1, y0, z1), c(x0, y0, z1)),
        )

        val origin = transform(Vec3(0f, 0f, 0f))
        for ((dir, corners) in geometry) {
            val rect = when (dir) {
                FaceDir.FRONT -> front
                FaceDir.BACK -> back
                // Mirroring flips the texture's U axis: the ±x faces swap
                // source rects and each face's pixel columns flip.
                FaceDir.RIGHT -> if (mirror) left else right
                FaceDir.LEFT -> if (mirror) right else left
                FaceDir.TOP -> top
                FaceDir.BOTTOM -> bottom
            }
            // Corners are paired with the rect's corners in order, so swapping each left/right
            // pair flips the pixel columns without moving the geometry.
            val texQuad = if (mirror) listOf(corners[1], corners[0], corners[3], corners[2]) else corners
            // Subtracting the transformed origin cancels any translation and leaves only the
            // rotated direction. With the cape transform the origin maps to the pivot (0, 24,
            // -2.5).
            val n = transform(dir.normal)
            out += ModelFace(
                part, dir, layer, rect,
                texQuad.map(transform),
                Vec3(n.x - origin.x, n.y - origin.y, n.z - origin.z),
            )
        }
    }

    private fun c(x: Float, y: Float, z: Float) = Vec3(x, y, z)
}
