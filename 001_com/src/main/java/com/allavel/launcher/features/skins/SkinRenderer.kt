package com.allavel.launcher.features.skins

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Paints a [SkinScene] into a [SkinFrame] with a software z-buffered
 * rasterizer.
 *
 * The model never moves; the virtual camera orbits it: yaw rotates around
 * the vertical axis, pitch looks up or down, and the projection is
 * orthographic, scaled so the whole character fits the frame.
 *
 * Faces whose rotated normal points away from the viewer are culled.
 *
 * Shading is one value per face, not per pixel. Base faces are painted
 * opaque, cape texels with zero alpha are skipped, and overlay texels are
 * alpha-blended over whatever is already painted beneath them.
 */
object SkinRenderer {

    /**
     * Pixels per model unit so that the model's full width (2 * [HALF_WIDTH])
     * and height (2 * [HALF_HEIGHT]) fit into [width] x [height], times
     * [zoom].
     */
    fun unitScale(width: Int, height: Int, zoom: Float): Float {
        // Example: a 210 x 350 frame gives 210 / 21 = 10 and 350 / 35 = 10, so 10 pixels per unit
        // at zoom 1.
        val qw = width / (HALF_WIDTH * 2f)
        val qh = height / (HALF_HEIGHT * 2f)
        // Taking the smaller ratio keeps both dimensions inside the frame. A 200 x 400 frame gives
        // min(9.52, 11.43) = 9.52.
        return minOf(qw, qh) * zoom
    }

    /**
     * Rasterize [scene] through [camera] into [frame].
     *
     * @param showCape false hides the cape.
     * @param shading false paints every face at full brightness.
     * @return the number of faces painted.
     */
    fun render(
        scene: SkinScene,
        camera: SkinCamera,
        frame: SkinFrame,
        showCape: Boolean = true,
        shading: Boolean = true,
    ): Int {
        val argb = frame.argb
        val depth = frame.depth
        argb.fill(0)
        // Larger depth is nearer the viewer. Negative infinity lets the first face to reach a
        // pixel always pass the depth test.
        depth.fill(Float.NEGATIVE_INFINITY)

        val cam = camera.clamped()
        val yaw = Math.toRadians(cam.yaw.toDouble())
        val pitch = Math.toRadians(cam.pitch.toDouble())
        val cosY = cos(yaw).toFloat()
        val sinY = sin(yaw).toFloat()
        val cosP = cos(pitch).toFloat()
        val sinP = sin(pitch).toFloat()
        val unit = unitScale(frame.width, frame.height, cam.zoom)
        val cx = frame.width / 2f
        val cy = frame.height / 2f

        // Screen corners per face: x, y, depth for each of the four corners,
        // then the face's light value at [12].
        val visible = ArrayList<Pair<ModelFace, FloatArray>>(64)

        for (face in scene.faces(showCape)) {
            val (viewY, viewZ) = renderViewNormal(sinY, cosY, cosP, sinP, face.normal)
            // A face whose rotated normal does not point toward the viewer
            // (+z) is back-facing.
            if (viewZ <= 1e-4f) continue

            // 13 floats: x, y, depth for each of the four corners, then the light value.
            val px = FloatArray(13)
            for (i in 0..3) {
                renderProject(
                    cosY, sinY, cosP, sinP, cx, unit, cy,
                    face.corners[i], px, i * 3,
                )
            }
            val light = if (shading) shade(viewZ, viewY) else 1f
            px[12] = light
            visible += face to px
        }

        // Paint: base layer first, then the cape, then the overlay shell
        // sorted back to front, so each overlay face blends over what lies
        // behind it.
        var drawn = 0
        for (layer in listOf(FaceLayer.BASE, FaceLayer.CAPE)) {
            for ((face, px) in visible) {
                if (face.layer == layer) {
                    fill(scene, face, px, frame)
                    drawn++
                }
            }
        }
        // Larger depth is nearer, so sorting ascending by summed corner depth paints the farthest
        // overlay faces first.
        for ((face, px) in visible
            .filter { it.first.layer == FaceLayer.OVERLAY }
            .sortedBy { it.second[2] + it.second[5] + it.second[8] + it.second[11] }) {
            fill(scene, face, px, frame)
            drawn++
        }
        return drawn
    }

    /** Per-face brightness: ambient, a viewer-facing term and light from above. */
    private fun shade(viewZ: Float, viewY: Float): Float =
        (0.62f + 0.3f * viewZ + 0.12f * maxOf(0f, viewY))
            .coerceIn(0f, 1f)

    /**
     * Rasterize one face as the parallelogram spanned by its first, second
     * and fourth projected corners, interpolating depth and texture
     * coordinates across it.
     */
    private fun fill(
        scene: SkinScene,
        face: ModelFace,
        px: FloatArray,
        frame: SkinFrame,
    ) {
        val ax = px[0]; val ay = px[1]; val az = px[2]
        val e1x = px[3] - ax; val e1y = px[4] - ay; val e1z = px[5] - az
        val e2x = px[9] - ax; val e2y = px[10] - ay; val e2z = px[11] - az
        val det = e1x * e2y - e1y * e2x
        if (det > -1e-6f && det < 1e-6f) return // edge-on

        // The bounding box is clamped to the frame, so faces partly off screen are clipped. A face
        // wholly outside returns at the next check.
        val x0 = floor(minOf(px[0], px[3], px[6], px[9])).toInt().coerceAtLeast(0)
        val x1 = ceil(maxOf(px[0], px[3], px[6], px[9])).toInt().coerceAtMost(frame.width - 1)
        val y0 = floor(minOf(px[1], px[4], px[7], px[10])).toInt().coerceAtLeast(0)
        val y1 = ceil(maxOf(px[1], px[4], px[7], px[10])).toInt().coerceAtMost(frame.height - 1)
        if (x0 > x1 || y0 > y1) return

        val texture = scene.textureOf(face)
        val scale = scene.scaleOf(face)
        val srcX = face.src.x * scale
        val srcY = face.src.y * scale
        // Face rectangle in texture pixels, scaled to the texture's resolution.
        val texW = face.src.w * scale
        val texH = face.src.h * scale

        // Inverting the 2x2 matrix [e1 e2] maps a screen offset to (a, b). These are the pixel's
        // coordinates along the edge to corner 1 and the edge to corner 3.
        val inv = 1f / det
        val aDx = e2y * inv
        val aDy = -e2x * inv
        val bDx = -e1y * inv
        val bDy = e1x * inv
        val light = px[12]
        val layer = face.layer
        val out = frame.argb
        val depthBuffer = frame.depth
        val w = frame.width

        for (py in y0..y1) {
            // Sampling is at pixel centers, hence the +0.5.
            val dy = py + 0.5f - ay
            var dx = x0 + 0.5f - ax
            var a = dx * aDx + dy * aDy
            var b = dx * bDx + dy * bDy
            var off = py * w + x0
            for (x in x0..x1) {
                // The range is half-open, so a == 1 or b == 1 lies outside this face.
                if (a >= 0f && a < 1f && b >= 0f && b < 1f) {
                    val depth = az + a * e1z + b * e2z
                    // A strictly greater test means a tie keeps the face painted first.
                    if (depth > depthBuffer[off]) {
                        // The clamp keeps float rounding of a * texW from reaching one column past
                        // the face. Example: texW 16 with a = 0.5 samples column 8.
                        val cx = srcX + minOf(texW - 1, (a * texW).toInt())
                        val cy = srcY + minOf(texH - 1, (b * texH).toInt())
                        val color = texture.argb[cy * texture.width + cx]
                        when (layer) {
                            FaceLayer.BASE -> {
                                // Base texels are forced opaque whatever their alpha.
                                out[off] = lit(color, light) or OPAQUE
                                depthBuffer[off] = depth
                            }
                            FaceLayer.CAPE -> if (color ushr 24 != 0) {
                                // Transparent cape texels are skipped.
                                out[off] = lit(color, light) or OPAQUE
                                depthBuffer[off] = depth
                            }
                            FaceLayer.OVERLAY -> if (color ushr 24 != 0) {
                                out[off] = blend(
                                    (lit(color, light) and 0x00FFFFFF) or
                                        (color ushr 24 shl 24),
                                    out[off],
                                )
                                // Overlay faces write depth too, so later faces behind them fail
                                // the test.
                                depthBuffer[off] = depth
                            }
                        }
                    }
                }
                // Moving one pixel right adds the x derivatives. This avoids recomputing a and b
                // per pixel.
                a += aDx
                b += bDx
                off++
            }
        }
    }

    /**
     * Scales a color's RGB by [light]; alpha passes through unchanged.
     * Lights at or near 1 return the color as is.
     */
    private fun lit(color: Int, light: Float): Int {
        // This shortcut returns the color unchanged when the light is at or near full brightness.
        if (light >= 0.999f) return color
        // Channels truncate: 200 * 0.62 gives 124.
        val r = ((color shr 16 and 0xFF) * light).toInt()
        val g = ((color shr 8 and 0xFF) * light).toInt()
        val b = ((color and 0xFF) * light).toInt()
        return (color and 0xFF000000.toInt()) or (r shl 16) or (g shl 8) or b
    }

    /** Straight-alpha blend of [top] over [bottom]. */
    internal fun blend(top: Int, bottom: Int): Int {
        val ta = top ushr 24
        if (ta == 0) return bottom
        if (ta == 255) return top
        val ba = bottom ushr 24
        // Example: ta 128 over ba 255 gives 128 + 255 * 127 / 255 = 255.
        val outA = ta + ba * (255 - ta) / 255
        if (outA == 0) return 0
        val r = blendChannel(top, bottom, ta, ba, outA, 16)
        val g = blendChannel(top, bottom, ta, ba, outA, 8)
        val b = blendChannel(top, bottom, ta, ba, outA, 0)
        return (outA shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun blendChannel(
        top: Int,
        bottom: Int,
        ta: Int,
        ba: Int,
        outA: Int,
        shift: Int,
    ): Int {
        val t = top shr shift and 0xFF
        val b = bottom shr shift and 0xFF
        // Straight alpha: the premultiplied sum is divided by outA. White at ta 128 over opaque
        // black gives 255 * 128 / 255 = 128.
        return (t * ta + b * ba * (255 - ta) / 255) / outA
    }

    private fun renderProject(
        cosY: Float,
        sinY: Float,
        cosP: Float,
        sinP: Float,
        cx: Float,
        unit: Float,
        cy: Float,
        corner: Vec3,
        into: FloatArray,
        at: Int,
    ) {
        val tx = corner.x
        // Shifting by CENTER_Y makes the camera orbit the model's middle rather than its feet.
        val ty = corner.y - CENTER_Y
        val tz = corner.z
        // Yaw rotates about the vertical axis, then pitch about the horizontal axis. This uses the
        // same order as renderViewNormal, so culling agrees with projection.
        val rx = tx * cosY + tz * sinY
        val rz1 = -tx * sinY + tz * cosY
        val ry2 = ty * cosP - rz1 * sinP
        into[at] = cx + rx * unit
        // Screen y grows downward, so view y is subtracted.
        into[at + 1] = cy - ry2 * unit
        // The rotated z is the depth. Toward the viewer is positive, matching the culling test.
        into[at + 2] = ty * sinP + rz1 * cosP
    }

    /** View-space y and z of normal [n] after the same yaw + pitch rotation. */
    private fun renderViewNormal(
        sinY: Float,
        cosY: Float,
        cosP: Float,
        sinP: Float,
        n: Vec3,
    ): Pair<Float, Float> {
        // The view x of the normal is never needed, so it is not computed.
        val rz1 = -n.x * sinY + n.z * cosY
        return (n.y * cosP - rz1 * sinP) to (n.y * sinP + rz1 * cosP)
    }

    // Fills the rectangle [x0, x1) x [y0, y1) of a 64-pixel-wide texture.
    private fun fillRect(argb: IntArray, x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
        // The stride is fixed at 64, so x1 must not exceed 64.
        for (y in y0 until y1) for (x in x0 until x1) argb[y * 64 + x] = color
    }

    /** Flat-colored default 64x64 skin, built lazily once. */
    val placeholder: SkinPixels by lazy {
        val argb = IntArray(64 * 64)
        // All colors have alpha 0xFF. Texels left unfilled stay 0, which is fully transparent.
        fillRect(argb, 0, 0, 32, 16, 0xFFB9BDC4.toInt())
        fillRect(argb, 16, 16, 40, 32, 0xFF7B828E.toInt())
        fillRect(argb, 40, 16, 56, 32, 0xFF959CA7.toInt())
        fillRect(argb, 32, 48, 48, 64, 0xFF959CA7.toInt())
        fillRect(argb, 0, 16, 16, 32, 0xFF5D636D.toInt())
        fillRect(argb, 16, 48, 32, 64, 0xFF5D636D.toInt())
        SkinPixels(64, 64, argb)
    }

    /**
     * The model spans 21 x 35 units. unitScale fits this box to the frame.
     */
    private const val HALF_WIDTH = 10.5f
    private const val HALF_HEIGHT = 17.5f

    private const val OPAQUE: Int = 0xFF000000.toInt()

    private const val CENTER_Y = 16f
}
