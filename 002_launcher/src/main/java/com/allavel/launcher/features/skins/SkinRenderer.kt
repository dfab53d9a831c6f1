package com.allavel.launcher.features.skins

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Rasterizador por software de la skin: proyecta las caras del modelo, las
 * muestrea nearest-neighbor y las compone en el búfer ARGB de un [SkinFrame]
 * con prueba de profundidad.
 */
internal object SkinRenderer {
    private const val HALF_WIDTH = 10.5f // medio ancho del modelo, en unidades-modelo
    private const val HALF_HEIGHT = 17.5f // medio alto del modelo
    private const val CENTER_Y = 16f // centro vertical del modelo
    private const val OPAQUE = 0xFF000000.toInt()

    /** Textura de relleno de 64×64 con las partes del cuerpo en grises. */
    val placeholder: SkinPixels by lazy {
        val s = 64
        // The array starts zeroed, so unfilled regions, including the overlay areas, have alpha 0
        // and overlay faces paint nothing.
        val argb = IntArray(s * s)
        val head = 0xFFB9BDC4.toInt()
        val body = 0xFF7B828E.toInt()
        val arm = 0xFF959CA7.toInt()
        val leg = 0xFF5D636D.toInt()

        fun rect(x0: Int, y0: Int, x1: Int, y1: Int, c: Int) {
            for (y in y0 until y1) for (x in x0 until x1) argb[y * s + x] = c
        }
        // Regiones del layout de 64×64.
        rect(0, 0, 32, 16, head) // cabeza
        rect(16, 16, 40, 32, body) // torso
        rect(40, 16, 56, 32, arm) // brazos
        rect(32, 48, 48, 64, arm)
        rect(0, 16, 16, 32, leg) // piernas
        rect(16, 48, 32, 64, leg)
        SkinPixels(s, s, argb)
    }

    /**
     * px por unidad-modelo dentro de un viewport: el modelo completo (21
     * unidades de ancho, 35 de alto) entra entero, y `zoom` multiplica desde ahí.
     */
    fun unitScale(width: Int, height: Int, zoom: Float): Float =
        minOf(width / (HALF_WIDTH * 2f), height / (HALF_HEIGHT * 2f)) * zoom

    /**
     * Renderiza [scene] vista desde [camera] sobre [frame]. Devuelve cuántas
     * caras salieron pintadas.
     *
     * [showCape] incluye las caras de la capa; [shading] aplica el sombreado
     * direccional (apagado = luz plena).
     */
    fun render(
        scene: SkinScene,
        camera: SkinCamera,
        frame: SkinFrame,
        showCape: Boolean = true,
        shading: Boolean = true,
    ): Int {
        // Both buffers are reset every frame. Depth starts at -infinity because a larger z is
        // nearer, so the first face to cover a pixel always wins.
        java.util.Arrays.fill(frame.argb, 0)
        frame.depth.fill(Float.NEGATIVE_INFINITY)
        val cam = camera.clamped()
        val yaw = Math.toRadians(cam.yaw.toDouble())
        val pitch = Math.toRadians(cam.pitch.toDouble())
        val cy = cos(yaw).toFloat()
        val sy = sin(yaw).toFloat()
        val cp = cos(pitch).toFloat()
        val sp = sin(pitch).toFloat()
        val k = unitScale(frame.width, frame.height, cam.zoom)
        val ox = frame.width / 2f
        val oy = frame.height / 2f

        val visible = ArrayList<Pair<ModelFace, FloatArray>>(64)
        for (face in scene.faces(showCape)) {
            val (ny, nz) = viewNormal(sy, cy, cp, sp, face.normal)
            // This threshold also drops faces seen edge-on, whose projection would collapse to a
            // line.
            if (nz <= 0.0001f) continue // cara de espaldas a la cámara
            // There are 13 floats: 4 corners × xyz at 0..11 and the face light at 12, in the
            // layout project documents.
            val pts = FloatArray(13)
            for (i in 0 until 4) {
                project(cy, sy, cp, sp, ox, k, oy, face.corners[i], pts, i * 3)
            }
            // Sombreado direccional suave; apagado = luz plena.
            pts[12] = if (shading) shade(nz, ny) else 1f
            visible.add(face to pts)
        }
        var drawn = 0
        // Base y capa primero; la profundidad decide qué píxel queda encima.
        for (layer in listOf(FaceLayer.BASE, FaceLayer.CAPE)) {
            for ((face, pts) in visible) {
                if (face.layer != layer) continue
                fill(scene, face, pts, frame)
                drawn++
            }
        }
        // Overlays al final, ordenados por la suma de z de sus esquinas: el más
        // lejano se pinta antes y el más cercano último, para que el blend con
        // alpha componga en orden.
        for ((face, pts) in visible
            .filter { (f, _) -> f.layer == FaceLayer.OVERLAY }
            .sortedBy { (_, p) -> p[2] + p[5] + p[8] + p[11] }) {
            fill(scene, face, pts, frame)
            drawn++
        }
        return drawn
    }

    /**
     * Luz de una cara según su normal en vista: más clara de frente y hacia
     * arriba, acotada a [0, 1].
     */
    private fun shade(viewZ: Float, viewY: Float): Float =
        (0.62f + 0.30f * viewZ + 0.12f * viewY.coerceAtLeast(0f)).coerceIn(0f, 1f)

    /**
     * Rasteriza UNA cara: escribe cada píxel cubierto directamente en el búfer
     * de [frame] (color y profundidad). La cara es un cuadrilátero proyectado;
     * se recorre su caja, se invierte la base (e1, e2) para obtener (a, b) y se
     * muestrea nearest-neighbor.
     */
    private fun fill(scene: SkinScene, face: ModelFace, p: FloatArray, frame: SkinFrame) {
        // Cuadrilátero proyectado (TL,TR,BR,BL).
        val tlx = p[0]; val tly = p[1]; val tlz = p[2]
        val e1x = p[3] - tlx; val e1y = p[4] - tly; val e1z = p[5] - tlz // TL→TR (+u)
        val e2x = p[9] - tlx; val e2y = p[10] - tly; val e2z = p[11] - tlz // TL→BL (+v)

        // det is the 2D cross product of the two edges. Near zero the quad projects to a line and
        // 1/det would blow up.
        val det = e1x * e2y - e1y * e2x
        if (det > -1e-6f && det < 1e-6f) return

        // The bounding box is clamped to the frame. A face entirely off-screen ends up with min >
        // max and returns.
        val minX = maxOf(0, floor(minOf(p[0], p[3], p[6], p[9])).toInt())
        val maxX = minOf(frame.width - 1, ceil(maxOf(p[0], p[3], p[6], p[9])).toInt())
        val minY = maxOf(0, floor(minOf(p[1], p[4], p[7], p[10])).toInt())
        val maxY = minOf(frame.height - 1, ceil(maxOf(p[1], p[4], p[7], p[10])).toInt())
        if (minX > maxX || minY > maxY) return

        val tex = scene.textureOf(face)
        val s = scene.scaleOf(face)
        // The face's source rectangle is in 64-scale units. Multiplying by scaleOf turns it into
        // texel coordinates of the actual texture.
        val srcX = face.src.x * s
        val srcY = face.src.y * s
        val texW = face.src.w * s
        val texH = face.src.h * s

        val inv = 1f / det
        // These four values are the inverse of the 2×2 matrix [e1 e2]. They give how (a, b) change
        // per pixel step, so the inner loop only adds daDx and dbDx instead of solving per pixel.
        val daDx = e2y * inv
        val daDy = -e2x * inv
        val dbDx = -e1y * inv
        val dbDy = e1x * inv

        val light = p[12]
        val layer = face.layer
        val argb = frame.argb
        val depth = frame.depth
        val w = frame.width
        for (py in minY..maxY) {
            // Sampling at pixel centers (+0.5) keeps the coverage symmetric between faces that
            // share an edge.
            val dy = py + 0.5f - tly
            val dxBase = minX + 0.5f - tlx
            var a = dxBase * daDx + dy * daDy
            var b = dxBase * dbDx + dy * dbDy
            var idx = py * w + minX
            for (px in minX..maxX) {
                // Intervalo semiabierto [0, 1): un píxel sobre el borde
                // compartido de dos caras cae en una sola.
                if (a >= 0f && a < 1f && b >= 0f && b < 1f) {
                    // Profundidad = z del punto en el espacio de vista: mayor = más cerca.
                    val z = tlz + a * e1z + b * e2z
                    if (z > depth[idx]) {
                        // a < 1 is already enforced. The clamp also keeps the texel inside the
                        // face's rectangle if float rounding makes a * texW reach texW.
                        val tx = (srcX + (a * texW).toInt().coerceAtMost(texW - 1))
                        val ty = (srcY + (b * texH).toInt().coerceAtMost(texH - 1))
                        val texel = tex.argb[ty * tex.width + tx]
                        val alpha = texel ushr 24
                        when (layer) {
                            FaceLayer.BASE -> {
                                // La base siempre se pinta opaca.
                                argb[idx] = lit(texel, light) or OPAQUE
                                depth[idx] = z
                            }
                            FaceLayer.CAPE -> {
                                // Píxel transparente no pinta ni toca la
                                // profundidad; el opaco sobreescribe.
                                if (alpha != 0) {
                                    argb[idx] = lit(texel, light) or OPAQUE
                                    depth[idx] = z
                                }
                            }
                            FaceLayer.OVERLAY -> {
                                // Overlay: se compone con su alpha sobre lo ya pintado.
                                if (alpha != 0) {
                                    argb[idx] = blend(
                                        (lit(texel, light) and 0x00FFFFFF) or (alpha shl 24),
                                        argb[idx],
                                    )
                                    // Overlays arrive far-to-near, so writing depth here does not
                                    // block the nearer overlays drawn after it.
                                    depth[idx] = z
                                }
                            }
                        }
                    }
                }
                a += daDx
                b += dbDx
                idx++
            }
        }
    }

    /** El sombreado atenúa color, nunca borra el alpha del texel. */
    private fun lit(c: Int, light: Float): Int {
        // At full light the texel is returned unchanged, which skips three multiplies per pixel
        // when shading is off.
        if (light >= 0.999f) return c
        val r = ((c shr 16 and 0xFF) * light).toInt()
        val g = ((c shr 8 and 0xFF) * light).toInt()
        val b = ((c and 0xFF) * light).toInt()
        return (c and 0xFF000000.toInt()) or (r shl 16) or (g shl 8) or b
    }

    /** Source-over, ARGB8. `top` con alpha 0 deja `bottom` intacto. */
    internal fun blend(top: Int, bottom: Int): Int {
        val sa = top ushr 24
        if (sa == 0) return bottom
        if (sa == 255) return top
        val da = bottom ushr 24
        // With sa 128 over an opaque bottom: 128 + 255 * 127 / 255 = 255, so the result stays
        // opaque.
        val outA = sa + da * (255 - sa) / 255
        if (outA == 0) return 0
        fun ch(shift: Int): Int {
            val s = (top shr shift) and 0xFF
            val d = (bottom shr shift) and 0xFF
            // Each channel is weighted by its alpha and divided by outA. The integer divisions
            // truncate, so results can be one step darker.
            return (s * sa + d * da * (255 - sa) / 255) / outA
        }
        return (outA shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    // ── Geometría ──
    // Proyección con la rotación precalculada (cy/sy/cp/sp se calculan una vez
    // por frame y se pasan acá).
    //
    // `into` queda escrito así (4 puntos × xyz):
    //   [0..2]  esquina 1 (TL): x, y, z
    //   [3..5]  esquina 2 (TR): x, y, z
    //   [6..8]  esquina 3 (BR): x, y, z
    //   [9..11] esquina 4 (BL): x, y, z
    // La posición [12] la escribe `render` con la luz de la cara.
    private fun project(
        cy: Float, sy: Float, cp: Float, sp: Float,
        ox: Float, k: Float, oy: Float,
        p: Vec3, into: FloatArray, at: Int,
    ) {
        // Eje vertical centrado ANTES de rotar: yaw/pitch giran la figura
        // alrededor de su propio centro.
        val px = p.x
        val py = p.y - CENTER_Y
        val pz = p.z
        // RotY (yaw): gira alrededor del eje vertical.
        val x1 = px * cy + pz * sy
        val z1 = -px * sy + pz * cy
        // RotX (pitch): cabeceo.
        val y2 = py * cp - z1 * sp
        val z2 = py * sp + z1 * cp
        // Proyección ortográfica; z queda para la prueba de profundidad.
        into[at] = ox + x1 * k
        // Screen y grows downward while model y grows upward, hence the subtraction.
        into[at + 1] = oy - y2 * k
        into[at + 2] = z2
    }

    /** Normal en espacio de vista: `first` = vy (arriba), `second` = vz (frente). */
    private fun viewNormal(sy: Float, cy: Float, cp: Float, sp: Float, n: Vec3): Pair<Float, Float> {
        val z1 = -n.x * sy + n.z * cy // tras RotY
        val y2 = n.y * cp - z1 * sp // tras RotX
        // This is the same rotation as project. A direction needs no centering or scaling.
        return y2 to n.y * sp + z1 * cp
    }
}
