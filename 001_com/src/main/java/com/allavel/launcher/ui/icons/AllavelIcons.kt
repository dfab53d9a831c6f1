package com.allavel.launcher.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Castle
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Hardware
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Terrain
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

import com.allavel.launcher.game.loaders.LoaderType

/**
 * AllavelIcons — logos e iconos de la app en un único sistema vectorial.
 *
 * Todos son **paths vectoriales** (Compose `ImageVector`), así que escalan a
 * cualquier tamaño sin perder nitidez y se pueden teñir con el color del contenido.
 *
 * Estilo unificado: viewBox 24 (24 dp), trazos 1.8 redondeados, relleno sólido.
 */
object AllavelIcons {

    // ── Logo de la app (1024×1024) ──────────────────────────────────────────
    /** Letra "E" clara con barra central verde sobre un fondo redondeado oscuro. */
    val logo: ImageVector by lazy {
        vector("AllavelLogo", 1024f, 32) {
            fill(roundRect(32f, 32f, 960f, 960f, 216f), Color(0xFF0B0B0C))   // fondo
            fill(roundRect(288f, 256f, 112f, 512f, 28f), Color(0xFFFAFAFA))  // trazo vertical  (x 288..400)
            fill(roundRect(288f, 256f, 448f, 112f, 28f), Color(0xFFFAFAFA))  // trazo superior  (y 256..368)
            fill(roundRect(288f, 656f, 448f, 112f, 28f), Color(0xFFFAFAFA))  // trazo inferior  (y 656..768)
            // The bar spans y 456..568, centred on 512, the middle of the 1024 viewport. It starts
            // at x 440, leaving a 40-unit gap after the vertical stroke, which ends at 400.
            fill(roundRect(440f, 456f, 216f, 112f, 28f), Color(0xFF22C55E))  // barra central   (x 440..656)
        }
    }
    /** Símbolo de marca sólido (letra "E"). */
    val clientMark: ImageVector by lazy {
        vector("AllavelClientMark", 24f) {
            fill(roundRect(5f, 4f, 4f, 16f, 1.2f))
            fill(roundRect(5f, 4f, 14f, 4f, 1.2f))
            fill(roundRect(5f, 16f, 14f, 4f, 1.2f))
            fill(roundRect(10.5f, 10f, 7f, 4f, 1.2f))
        }
    }

    // ── Logo de Microsoft (cuadrícola 4 cuadros) ──
    val microsoft: ImageVector by lazy {
        // The viewport is 21 units wide. The 9-unit squares with 1-unit gaps cover 1..20, so a
        // 1-unit margin stays on each side.
        vector("Microsoft", 21f, 20) {
            fill("M1 1h9v9H1z", Color(0xFFF25022)); fill("M11 1h9v9h-9z", Color(0xFF7FBA00))
            fill("M1 11h9v9H1z", Color(0xFF00A4EF)); fill("M11 11h9v9h-9z", Color(0xFFFFB900))
        }
    }

    // ── Logo vectorial de Enzica Computers ──
    // El color viene PRE-APLICADO: cada capa de píxeles lleva su propio color.
    // Por eso .iconTint() devuelve Color.Unspecified para este icono.
    val enzica: ImageVector by lazy {
        // `iconTint` recognises this icon by reference (`===`). `by lazy` keeps handing back the
        // same instance, so building a new `ImageVector` here would make it pick up the content
        // tint.
        vector("Enzica", 24f) {
            // Each layer has one colour and is made of 1×1 cells on the 24-unit grid. For example,
            // "M9 5h6v1h-6z" fills x 9..15 on row y 5..6. Layers paint in declaration order, so a
            // later fill covers an earlier one.
            fill(
                "M9 5h6v1h-6zM7 6h1v1h-1zM13 6h4v1h-4zM6 7h1v1h-1zM14 7h4v1h-4zM5 8h1v1h-1zM15 8h4v1h-4zM4 9h1v1h-1zM16 9h4v1h-4zM3 10h2v1h-2zM16 10h5v1h-5zM3 11h2v1h-2zM16 11h5v1h-5zM3 12h2v1h-2zM16 12h5v1h-5zM3 13h3v1h-3zM16 13h5v1h-5zM3 14h3v1h-3zM14 14h2v1h-2zM18 14h3v1h-3zM4 15h4v1h-4zM13 15h7v1h-7zM5 16h14v1h-14zM6 17h12v1h-12z",
                Color(0xFF7CC417),
            )
            fill(
                "M8 6h5v1h-5zM9 7h5v1h-5zM6 8h1v1h-1zM8 8h7v1h-7zM5 9h11v1h-11zM5 10h11v1h-11zM5 11h3v1h-3zM10 11h4v1h-4zM5 12h3v1h-3zM10 12h4v1h-4zM6 13h2v1h-2zM10 13h4v1h-4zM8 14h3v1h-3zM13 14h1v1h-1zM8 15h5v1h-5z",
                Color(0xFFB2FF00),
            )
            // Contorno exterior
            fill(
                "M9 4h6v1h-6zM7 5h2v1h-2zM15 5h2v1h-2zM6 6h1v1h-1zM17 6h1v1h-1zM5 7h1v1h-1zM18 7h1v1h-1zM4 8h1v1h-1zM19 8h1v1h-1zM3 9h1v1h-1zM20 9h1v1h-1zM2 10h1v1h-1zM21 10h1v1h-1zM2 11h1v1h-1zM21 11h1v1h-1zM2 12h1v1h-1zM21 12h1v1h-1zM2 13h1v1h-1zM21 13h1v1h-1zM2 14h1v1h-1zM21 14h1v1h-1zM3 15h1v1h-1zM20 15h1v1h-1zM4 16h1v1h-1zM19 16h1v1h-1zM5 17h1v1h-1zM18 17h1v1h-1zM5 18h1v1h-1zM18 18h1v1h-1zM4 19h1v1h-1zM19 19h1v1h-1zM5 20h14v1h-14z",
                Color(0xFF0F0B07),
            )
            fill("M6 18h12v1h-12zM5 19h14v1h-14z", Color(0xFF4E8A12))
            // Ojos y boca
            fill("M9 11h1v1h-1zM15 11h1v1h-1zM8 12h2v1h-2zM14 12h2v1h-2zM8 13h2v1h-2zM14 13h2v1h-2zM11 14h2v1h-2z", Color(0xFF0D0B12))
            fill("M6 14h2v1h-2zM16 14h2v1h-2z", Color(0xFFFF8FB0))
            // Brillo en la zona superior izquierda
            fill("M7 7h2v1h-2zM7 8h1v1h-1z", Color(0xFFE2FF7A))
            // Reflejo blanco en los ojos
            fill("M8 11h1v1h-1zM14 11h1v1h-1z", Color(0xFFFFFFFF))
        }
    }

    // ── Loaders ─────────────────────────────────────────────────────────────
    /** Fabric — contorno con dos costuras. */
    val fabric: ImageVector by lazy {
        vector("Fabric", 24f) {
            stroke("M4.5 8 L13 3.5 L20.5 10.5 L11 20.5 L3.5 14.5 Z")
            stroke("M8.5 9.5 L15.5 13.5", 1.4f)
            stroke("M7 13 L11.5 15.5", 1.4f)
        }
    }
    /** Quilt — tres parches cuadrados y un rombo. */
    val quilt: ImageVector by lazy {
        vector("Quilt", 24f) {
            fill(roundRect(3f, 3f, 8f, 8f, 2f)); fill(roundRect(13f, 3f, 8f, 8f, 2f))
            // The rhombus is centred at (17, 17) with a half-diagonal of 4.8. It reaches
            // 12.2..21.8, which is 0.8 beyond the 13..21 patch on every side.
            fill(roundRect(3f, 13f, 8f, 8f, 2f)); fill("M17 12.2 L21.8 17 L17 21.8 L12.2 17 Z")
        }
    }
    // Geometría del yunque de Forge.
    private const val ANVIL = "M2 6h13.5c.3 2.2 2.6 3.6 6.5 3.6V11h-5.2c-1.6 0-2.8 1.2-2.8 2.8V14H9.2v-.4C9.2 11.5 7.6 9.8 5 9.4L2 9zM9.5 15h5v2.5h-5z M6.5 18.5h11l1 2.5h-13z"
    /** Forge — yunque. */
    val forge: ImageVector by lazy { vector("Forge", 24f) { fill(ANVIL) } }
    /** NeoForge — yunque en trazo contorneado + destello. */
    val neoForge: ImageVector by lazy {
        vector("NeoForge", 24f) {
            stroke("M2.8 7h12c.4 2 2.6 3.2 6.2 3.3v.9h-4.6c-1.6 0-2.8 1.2-2.8 2.8v.3H9.8V14c0-2-1.5-3.6-4-4L2.8 9.6z", 1.5f)
            fill("M9.5 15.5h5v2h-5z M6.5 18.5h11l1 2.5h-13z")
            // This is a four-point sparkle centred near (19, 4.1). It reaches x 16.4..21.6 and y
            // 1.5..6.7.
            fill("M19 1.5l.8 1.8 1.8.8-1.8.8-.8 1.8-.8-1.8-1.8-.8 1.8-.8z")
        }
    }

    // ── Helpers de path ─────────────────────────────────────────────────────
    /** Rect redondeado con esquinas reales (path manual). */
    private fun roundRect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
        "M${x + r} ${y} H${x + w - r} A$r $r 0 0 1 ${x + w} ${y + r} V${y + h - r} A$r $r 0 0 1 ${x + w - r} ${y + h} " +
            "H${x + r} A$r $r 0 0 1 $x ${y + h - r} V${y + r} A$r $r 0 0 1 ${x + r} $y Z"

    // ── Mecánica de construcción ────────────────────────────────────────────
    private fun vector(name: String, viewport: Float, size: Int = 24, build: ImageVector.Builder.() -> Unit): ImageVector {
        val dp = size.dp
        // Width and height come from `size` in dp, while the viewport is in path units. So `logo`
        // maps 1024 units onto 32 dp, or 32 units per dp, and the 24-unit icons map one unit to
        // one dp.
        return ImageVector.Builder(name, dp, dp, viewport, viewport).apply(build).build()
    }
    /**
     * Paths are filled black by default, so the caller's tint decides their colour. Only the
     * explicit colours in `logo`, `microsoft` and `enzica` carry real hues.
     */
    private fun ImageVector.Builder.fill(d: String, color: Color = Color.Black) =
        addPath(pathData = addPathNodes(d), fill = SolidColor(color))
    /**
     * Strokes default to 1.8 units with round caps and joins. The thinner 1.4 seams in `fabric`
     * rely on passing `width` explicitly.
     */
    private fun ImageVector.Builder.stroke(d: String, width: Float = 1.8f) =
        addPath(pathData = addPathNodes(d), stroke = SolidColor(Color.Black),
            strokeLineWidth = width, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)

    // ── API pública ─────────────────────────────────────────────────────────
    fun loader(type: LoaderType): ImageVector = when (type) {
        // This `when` has no `else`, so a new `LoaderType` value will not compile until it is
        // mapped here. VANILLA uses the same Material icon as the fallback in `instanceIcon`.
        LoaderType.VANILLA  -> Icons.Outlined.ViewInAr
        LoaderType.FABRIC   -> fabric
        LoaderType.QUILT    -> quilt
        LoaderType.NEOFORGE -> neoForge
        LoaderType.FORGE    -> forge
    }

    /** Icono de instancia: clave → icono Material; por defecto ViewInAr. */
    fun instanceIcon(key: String): ImageVector = when (key) {
        "terrain" -> Icons.Outlined.Terrain
        "castle" -> Icons.Outlined.Castle
        "rocket" -> Icons.Outlined.RocketLaunch
        "shield" -> Icons.Outlined.Shield
        "pickaxe" -> Icons.Outlined.Hardware
        "map" -> Icons.Outlined.Map
        "bolt" -> Icons.Outlined.Bolt
        "pets" -> Icons.Outlined.Pets
        "star" -> Icons.Outlined.Star
        "tree" -> Icons.Outlined.Park
        "flame" -> Icons.Outlined.LocalFireDepartment
        "flask" -> Icons.Outlined.Science
        "grass" -> Icons.Outlined.Grass
        "music" -> Icons.Outlined.MusicNote
        "diamond" -> Icons.Outlined.Diamond
        else -> Icons.Outlined.ViewInAr
    }

}
