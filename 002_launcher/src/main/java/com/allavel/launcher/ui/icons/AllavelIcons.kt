/*
 * Builds the launcher's icon set as Compose ImageVectors from SVG path strings, and picks icons
 * for mod loaders and for player-chosen instance keys. Each custom icon is a lazy property, so it
 * is built once, on first access, through the private vector helper. That helper opens an
 * ImageVector.Builder with a square viewport and runs fill and stroke calls, which parse path
 * strings with addPathNodes. roundRect turns rectangle numbers into a rounded-rectangle path
 * string. loader and instanceIcon mix these vectors with Material outlined icons and fall back to
 * ViewInAr.
 */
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

/** Set de icons SVG vectoriales custom. */
object AllavelIcons {

    /**
     * A 1024-unit viewport shown at 32 dp, so one dp is 32 viewport units. Paths paint in call
     * order, which puts the light and green bars on top of the dark square.
     */
    val logo: ImageVector by lazy {
        vector("AllavelLogo", 1024f, 32) {
            // roundRect starts at (x + r, y) and runs clockwise with four quarter-circle arcs of
            // radius r. Here it covers 32..992 on both axes with 216-unit corners. Radii larger
            // than half the width or height are not clamped.
            fill(roundRect(32f, 32f, 960f, 960f, 216f), Color(0xFF0B0B0C))
            fill(roundRect(288f, 256f, 112f, 512f, 28f), Color(0xFFFAFAFA))
            fill(roundRect(288f, 256f, 448f, 112f, 28f), Color(0xFFFAFAFA))
            fill(roundRect(288f, 656f, 448f, 112f, 28f), Color(0xFFFAFAFA))
            // The green bar spans x 440..656 and y 456..568, between the top and bottom light
            // bars.
            fill(roundRect(440f, 456f, 216f, 112f, 28f), Color(0xFF22C55E))
        }
    }

    val clientMark: ImageVector by lazy {
        // Uses the same four-bar layout as logo, scaled to a 24-unit grid. It passes no colour, so
        // every bar gets fill's default black.
        vector("AllavelClientMark", 24f) {
            fill(roundRect(5f, 4f, 4f, 16f, 1.2f))
            fill(roundRect(5f, 4f, 14f, 4f, 1.2f))
            fill(roundRect(5f, 16f, 14f, 4f, 1.2f))
            fill(roundRect(10.5f, 10f, 7f, 4f, 1.2f))
        }
    }

    val microsoft: ImageVector by lazy {
        // Four 9×9 squares with a one-unit gap between them, on a 21-unit viewport drawn at 20 dp.
        vector("Microsoft", 21f, 20) {
            fill("M1 1h9v9H1z", Color(0xFFF25022))
            fill("M11 1h9v9h-9z", Color(0xFF7FBA00))
            fill("M1 11h9v9H1z", Color(0xFF00A4EF))
            fill("M11 11h9v9h-9z", Color(0xFFFFB900))
        }
    }

    /**
     * Pixel art on a 24-unit grid. Each subpath "Mx yhNv1h-Nz" is one row run of N unit cells
     * starting at column x, row y. Later fill calls paint over earlier ones wherever their cells
     * overlap.
     */
    val enzica: ImageVector by lazy {
        vector("Enzica", 24f) {
            fill(
                "M9 5h6v1h-6zM7 6h1v1h-1zM13 6h4v1h-4zM6 7h1v1h-1zM14 7h4v1h-4zM5 8h1v1h-1zM15 8h4v1h-4zM4 9h1v1h-1zM16 9h4v1h-4zM3 10h2v1h-2zM16 10h5v1h-5zM3 11h2v1h-2zM16 11h5v1h-5zM3 12h2v1h-2zM16 12h5v1h-5zM3 13h3v1h-3zM16 13h5v1h-5zM3 14h3v1h-3zM14 14h2v1h-2zM18 14h3v1h-3zM4 15h4v1h-4zM13 15h7v1h-7zM5 16h14v1h-14zM6 17h12v1h-12z",
                Color(0xFF7CC417),
            )
            fill(
                "M8 6h5v1h-5zM9 7h5v1h-5zM6 8h1v1h-1zM8 8h7v1h-7zM5 9h11v1h-11zM5 10h11v1h-11zM5 11h3v1h-3zM10 11h4v1h-4zM5 12h3v1h-3zM10 12h4v1h-4zM6 13h2v1h-2zM10 13h4v1h-4zM8 14h3v1h-3zM13 14h1v1h-1zM8 15h5v1h-5z",
                Color(0xFFB2FF00),
            )
            // This layer holds single cells on both sides of most rows plus a full-width run on
            // row 20.
            fill(
                "M9 4h6v1h-6zM7 5h2v1h-2zM15 5h2v1h-2zM6 6h1v1h-1zM17 6h1v1h-1zM5 7h1v1h-1zM18 7h1v1h-1zM4 8h1v1h-1zM19 8h1v1h-1zM3 9h1v1h-1zM20 9h1v1h-1zM2 10h1v1h-1zM21 10h1v1h-1zM2 11h1v1h-1zM21 11h1v1h-1zM2 12h1v1h-1zM21 12h1v1h-1zM2 13h1v1h-1zM21 13h1v1h-1zM2 14h1v1h-1zM21 14h1v1h-1zM3 15h1v1h-1zM20 15h1v1h-1zM4 16h1v1h-1zM19 16h1v1h-1zM5 17h1v1h-1zM18 17h1v1h-1zM5 18h1v1h-1zM18 18h1v1h-1zM4 19h1v1h-1zM19 19h1v1h-1zM5 20h14v1h-14z",
                Color(0xFF0F0B07),
            )
            fill("M6 18h12v1h-12zM5 19h14v1h-14z", Color(0xFF4E8A12))
            fill(
                "M9 11h1v1h-1zM15 11h1v1h-1zM8 12h2v1h-2zM14 12h2v1h-2zM8 13h2v1h-2zM14 13h2v1h-2zM11 14h2v1h-2z",
                Color(0xFF0D0B12),
            )
            fill("M6 14h2v1h-2zM16 14h2v1h-2z", Color(0xFFFF8FB0))
            fill("M7 7h2v1h-2zM7 8h1v1h-1z", Color(0xFFE2FF7A))
            fill("M8 11h1v1h-1zM14 11h1v1h-1z", Color(0xFFFFFFFF))
        }
    }

    // ── modloaders ──
    val fabric: ImageVector by lazy {
        // Draws an outline only: a closed five-point shape at the default 1.8 width, plus two
        // thinner 1.4-wide inner lines.
        vector("Fabric", 24f) {
            stroke("M4.5 8 L13 3.5 L20.5 10.5 L11 20.5 L3.5 14.5 Z")
            stroke("M8.5 9.5 L15.5 13.5", width = 1.4f)
            stroke("M7 13 L11.5 15.5", width = 1.4f)
        }
    }

    val quilt: ImageVector by lazy {
        // Three 8×8 rounded squares fill three corners of the grid. A diamond centred at (17, 17),
        // reaching 4.8 units to each tip, fills the fourth.
        vector("Quilt", 24f) {
            fill(roundRect(3f, 3f, 8f, 8f, 2f))
            fill(roundRect(13f, 3f, 8f, 8f, 2f))
            fill(roundRect(3f, 13f, 8f, 8f, 2f))
            fill("M17 12.2 L21.8 17 L17 21.8 L12.2 17 Z")
        }
    }

    /**
     * One path with three subpaths: a curved upper body, a 5 × 2.5 block below it, and a base that
     * flares one unit on each side.
     */
    private const val ANVIL = "M2 6h13.5c.3 2.2 2.6 3.6 6.5 3.6V11h-5.2c-1.6 0-2.8 1.2-2.8 2.8V14H9.2v-.4C9.2 11.5 7.6 9.8 5 9.4L2 9zM9.5 15h5v2.5h-5z M6.5 18.5h11l1 2.5h-13z"

    val forge: ImageVector by lazy {
        vector("Forge", 24f) { fill(ANVIL) }
    }

    /**
     * The body is stroked rather than filled and uses a slightly narrower outline than ANVIL. A
     * filled base is added, then a four-point star centred near (19, 4.1).
     */
    val neoForge: ImageVector by lazy {
        vector("NeoForge", 24f) {
            stroke(
                "M2.8 7h12c.4 2 2.6 3.2 6.2 3.3v.9h-4.6c-1.6 0-2.8 1.2-2.8 2.8v.3H9.8V14c0-2-1.5-3.6-4-4L2.8 9.6z",
                width = 1.5f,
            )
            fill("M9.5 15.5h5v2h-5z M6.5 18.5h11l1 2.5h-13z")
            fill("M19 1.5l.8 1.8 1.8.8-1.8.8-.8 1.8-.8-1.8-1.8-.8 1.8-.8z")
        }
    }

    /**
     * A when used as an expression must cover every LoaderType value. Adding a loader type
     * therefore fails to compile until a branch is added here.
     */
    fun loader(type: LoaderType): ImageVector = when (type) {
        LoaderType.VANILLA -> Icons.Outlined.ViewInAr
        LoaderType.FABRIC -> fabric
        LoaderType.QUILT -> quilt
        LoaderType.FORGE -> forge
        LoaderType.NEOFORGE -> neoForge
    }

    // ── helpers ──
    private fun roundRect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
        "M${x + r} ${y} H${x + w - r} A$r $r 0 0 1 ${x + w} ${y + r}" +
            " V${y + h - r} A$r $r 0 0 1 ${x + w - r} ${y + h} H${x + r}" +
            " A$r $r 0 0 1 $x ${y + h - r} V${y + r} A$r $r 0 0 1 ${x + r} $y Z"

    /**
     * The viewport is square with the given side length. size sets both default dp dimensions and
     * defaults to 24. apply(build) adds paths in call order before build() freezes the vector.
     */
    private fun vector(
        name: String,
        viewport: Float,
        size: Int = 24,
        build: ImageVector.Builder.() -> Unit,
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = size.dp,
        defaultHeight = size.dp,
        viewportWidth = viewport,
        viewportHeight = viewport,
    ).apply(build).build()

    /**
     * Fills with a solid colour that defaults to black. It passes no stroke, so only the interior
     * is painted.
     */
    private fun ImageVector.Builder.fill(
        d: String,
        color: Color = Color.Black,
    ) = addPath(pathData = addPathNodes(d), fill = SolidColor(color))

    /**
     * Strokes in solid black with round caps and joins at a 1.8 default width. It passes no fill,
     * so only the outline is drawn.
     */
    private fun ImageVector.Builder.stroke(
        d: String,
        width: Float = 1.8f,
    ) = addPath(
        pathData = addPathNodes(d),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = width,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )

    // ── biblioteca de icons para instances (elegida por el jugador) ──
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
