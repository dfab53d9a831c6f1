package com.allavel.launcher.features.skins

import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure description of the Minecraft player model in model units, laid out on
 * the vanilla skin atlas.
 *
 * Coordinates: x right, y up, z toward the viewer (front). Feet rest on y=0;
 * the head's front (+z face) carries the face texture.
 */
object SkinModel {
    /** Vanilla player model units from the root pivot to head top. */
    internal const val HEIGHT = 32f
    /** Inflation of the head overlay relative to the base head. */
    internal const val HAT_INFLATE = 0.5f
    /** Inflation of torso/arm/leg overlays. */
    internal const val LAYER_INFLATE = 0.25f

    /** Texture-atlas origin (u, v) and size (w, h, d) of a box. */
    private class Box(val u: Int, val v: Int, val w: Int, val h: Int, val d: Int)

    /**
     * One entry per (slim, legacy, cape) combination, so at most eight face lists are ever built;
     * the lock lets concurrent callers share a single build.
     */
    private val cache = HashMap<Triple<Boolean, Boolean, Boolean>, List<ModelFace>>()

    /** Faces of the model, built once and cached per (slim, legacy, cape) variant. */
    fun faces(slim: Boolean, legacy: Boolean, cape: Boolean): List<ModelFace> =
        synchronized(cache) { cache.getOrPut(Triple(slim, legacy, cape)) { build(slim, legacy, cape) } }

    /** Cape tilt (degrees, about the x axis). */
    internal const val CAPE_TILT_DEGREES = 10f

    /**
     * Arms sit flush against the 8-wide torso: with slim arms the right arm spans x -7..-4 and the
     * left arm spans 4..7.
     */
    private fun build(slim: Boolean, legacy: Boolean, withCape: Boolean): List<ModelFace> {
        /** Base-part placement record. */
        data class Placed(
            val part: SkinPart,
            val min: Vec3,
            val base: Box,
            val overlay: Box?,
            val mirrorLegacy: Boolean,
        )

        // Arm width: 4 px for classic, 3 px for slim (alex) arms.
        val armW = if (slim) 3 else 4
        val faces = ArrayList<ModelFace>(150)

        val lw = 4   // leg width (never slim)
        val ld = 4   // leg depth

        // Legacy skins have no second layer; their left limbs reuse the right
        // limb's texture, mirrored.
        val parts = listOf(
            // SkinPart, x0,y0,z0, base box,            overlay box,                mirrorLegacy
            Placed(
                SkinPart.HEAD,
                Vec3(-4f, 24f, -4f),
                Box(0, 0, 8, 8, 8),
                Box(32, 0, 8, 8, 8),
                mirrorLegacy = false,
            ),
            Placed(
                SkinPart.BODY,
                Vec3(-4f, 12f, -2f),
                Box(16, 16, 8, 12, 4),
                if (!legacy) Box(16, 32, 8, 12, 4) else null,
                mirrorLegacy = false,
            ),
            Placed(
                SkinPart.RIGHT_ARM,
                Vec3(-4f - armW, 12f, -2f),
                Box(40, 16, armW, 12, 4),
                if (!legacy) Box(40, 32, armW, 12, 4) else null,
                mirrorLegacy = false,
            ),
            Placed(
                SkinPart.LEFT_ARM,
                Vec3(4f, 12f, -2f),
                if (legacy) Box(40, 16, armW, 12, 4) else Box(32, 48, armW, 12, 4),
                if (!legacy) Box(48, 48, armW, 12, 4) else null,
                mirrorLegacy = legacy,
            ),
            Placed(
                SkinPart.RIGHT_LEG,
                Vec3(-(lw).toFloat(), 0f, -2f),
                Box(0, 16, 4, 12, ld),
                if (!legacy) Box(0, 32, 4, 12, ld) else null,
                mirrorLegacy = false,
            ),
            Placed(
                SkinPart.LEFT_LEG,
                Vec3(0f, 0f, -2f),
                if (legacy) Box(0, 16, 4, 12, ld) else Box(16, 48, 4, 12, ld),
                if (!legacy) Box(0, 48, 4, 12, ld) else null,
                mirrorLegacy = legacy,
            ),
        )

        for (p in parts) {
            // A base box is exactly its atlas size in model units, so the head spans -4..4 on x
            // and 24..32 on y.
            val max = Vec3(p.min.x + p.base.w, p.min.y + p.base.h, p.min.z + p.base.d)
            addBox(faces, p.part, FaceLayer.BASE, p.base, p.min, max, mirror = p.mirrorLegacy) { it }
        }
        // Overlays afterwards so they layer on top of bases.
        for (p in parts) {
            // Legacy parts carry no overlay, so they contribute base faces only.
            val o = p.overlay ?: continue
            val inf = if (p.part == SkinPart.HEAD) HAT_INFLATE else LAYER_INFLATE
            val min = Vec3(p.min.x - inf, p.min.y - inf, p.min.z - inf)
            // Each overlay grows by the inflation amount on every side: the hat spans -4.5..4.5 on
            // x, 9 units wide, over the 8-wide head.
            val max = Vec3(p.min.x + o.w + inf, p.min.y + o.h + inf, p.min.z + o.d + inf)
            addBox(faces, p.part, FaceLayer.OVERLAY, o, min, max, mirror = false) { it }
        }
        if (withCape) {
            // A 10x16x1 cape box hanging below its local origin, turned 180°
            // about y, tilted about x and moved to the shoulder pivot.
            val rad = Math.toRadians(CAPE_TILT_DEGREES.toDouble())
            val c = cos(rad).toFloat()
            val s = sin(rad).toFloat()
            // The pivot sits at shoulder height, just behind the torso's back face at z=-2.
            val pivot = Vec3(0f, 24f, -2.5f)
            val place: (Vec3) -> Vec3 = { v ->
                val fx = -v.x; val fz = -v.z
                Vec3(fx, v.y * c - fz * s, v.y * s + fz * c) + pivot
            }
            addBox(
                faces, SkinPart.CAPE, FaceLayer.CAPE, Box(0, 0, 10, 16, 1),
                Vec3(-5f, -16f, 0f), Vec3(5f, 0f, 1f),
                mirror = false, transform = place,
            )
        }
        return faces
    }

    /**
     * Six faces of a w×h×d box at [min]..[max], each mapped onto its standard
     * Minecraft atlas rectangle, optional horizontal mirror (legacy left
     * limbs), and a [transform] applied to corners and normals (capes).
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
        val (x0, y0, z0) = min
        val (x1, y1, z1) = max
        fun v(x: Float, y: Float, z: Float) = Vec3(x, y, z)

        // With the head's box at u=0, v=0, w=8, d=8, the rects are: front (8,8), back (24,8),
        // right (0,8), left (16,8), top (8,0) and bottom (16,0).
        val front = UvRect(t.u + t.d, t.v + t.d, t.w, t.h)
        val back = UvRect(t.u + 2 * t.d + t.w, t.v + t.d, t.w, t.h)
        val right = UvRect(t.u, t.v + t.d, t.d, t.h)
        val left = UvRect(t.u + t.d + t.w, t.v + t.d, t.d, t.h)
        val top = UvRect(t.u + t.d, t.v, t.w, t.d)
        val bottom = UvRect(t.u + t.d + t.w, t.v, t.w, t.d)

        val specs = listOf(
            FaceDir.FRONT to listOf(v(x0, y1, z1), v(x1, y1, z1), v(x1, y0, z1), v(x0, y0, z1)),
            FaceDir.BACK to listOf(v(x1, y1, z0), v(x0, y1, z0), v(x0, y0, z0), v(x1, y0, z0)),
            FaceDir.RIGHT to listOf(v(x0, y1, z0), v(x0, y1, z1), v(x0, y0, z1), v(x0, y0, z0)),
            FaceDir.LEFT to listOf(v(x1, y1, z1), v(x1, y1, z0), v(x1, y0, z0), v(x1, y0, z1)),
            FaceDir.TOP to listOf(v(x0, y1, z0), v(x1, y1, z0), v(x1, y1, z1), v(x0, y1, z1)),
            FaceDir.BOTTOM to listOf(v(x0, y0, z0), v(x1, y0, z0), v(x1, y0, z1), v(x0, y0, z1)),
        )
        // This is the transform's translation. Subtracting it from a transformed normal keeps only
        // the rotation.
        val origin = transform(Vec3(0f, 0f, 0f))
        for ((dir, corners) in specs) {
            val uv = when (dir) {
                FaceDir.FRONT -> front
                FaceDir.BACK -> back
                // A mirrored limb swaps its side strips as well as flipping each face.
                FaceDir.RIGHT -> if (mirror) left else right
                FaceDir.LEFT -> if (mirror) right else left
                FaceDir.TOP -> top
                FaceDir.BOTTOM -> bottom
            }
            // Mirrored boxes swap their corners horizontally.
            val ordered = if (mirror) listOf(corners[1], corners[0], corners[3], corners[2]) else corners
            out += ModelFace(
                part, dir, layer, uv,
                quad = ordered.map(transform),
                // The face's unit normal through the same transform as its
                // corners, origin-subtracted so only the direction rotates.
                normal = transform(dir.normal).let { Vec3(it.x - origin.x, it.y - origin.y, it.z - origin.z) },
            )
        }
    }
}
