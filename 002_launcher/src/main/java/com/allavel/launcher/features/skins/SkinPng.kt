package com.allavel.launcher.features.skins

import com.allavel.launcher.core.net.SafeImages
import com.allavel.launcher.i18n.UiText

/**
 * Validación del PNG de una skin, **antes** de decodificar ningún píxel.
 *
 * Cada caso inválido tiene su mensaje:
 *
 *  1. vacío                       → invalidEmpty
 *  2. demasiado grande            → invalidTooLarge  (> [MAX_BYTES])
 *  3. no es PNG                   → invalidNotPng
 *  4. no es 64×64 ni 64×32        → invalidSize
 *  5. no decodifica               → invalidCorrupt
 *
 * Todo chequeo barato va **antes** que el decode.
 */
object SkinPng {
    /** Tamaño máximo aceptado para el archivo de una skin: 512 KB. */
    const val MAX_BYTES = 512 * 1024

    /** Tope de píxeles por defecto para [decode]. */
    const val MAX_TEXTURE_PIXELS = 2048L * 1024L

    private val SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        '\r'.code.toByte(), '\n'.code.toByte(), 0x1A.toByte(), '\n'.code.toByte(),
    )

    /**
     * Devuelve el [ValidSkinPng] si el PNG es utilizable, o lanza
     * [InvalidSkinException] con el `UiText` de cada uno de los casos de la
     * tabla.
     */
    fun validate(bytes: ByteArray): ValidSkinPng {
        if (bytes.isEmpty()) throw InvalidSkinException(UiText.of(SkinsStrings.invalidEmpty))
        if (bytes.size > MAX_BYTES) {
            // The message argument is in KB, so 512 * 1024 / 1024 = 512.
            throw InvalidSkinException(UiText.of(SkinsStrings.invalidTooLarge, MAX_BYTES / 1024))
        }
        if (!isPng(bytes)) throw InvalidSkinException(UiText.of(SkinsStrings.invalidNotPng))

        // Width and height come from the header alone, so a wrong size is rejected before any
        // pixel buffer is allocated.
        val (width, height) = headerSize(bytes)
            ?: throw InvalidSkinException(UiText.of(SkinsStrings.invalidNotPng))
        if (!isSkinSize(width, height)) {
            throw InvalidSkinException(UiText.of(SkinsStrings.invalidSize, width, height))
        }

        // Solo ahora es seguro decodificar: los bytes ya son un PNG de las
        // dimensiones correctas y caben en [MAX_BYTES]. El tope es 64×64 píxeles.
        val pixels = decode(bytes, maxPixels = 64L * 64L)
            ?: throw InvalidSkinException(UiText.of(SkinsStrings.invalidCorrupt))

        // Si la medida del decode discrepa del IHDR, el archivo está truncado
        // o corrupto.
        if (pixels.width != width || pixels.height != height) {
            // The header is checked first so a bad size fails cheaply. This second check catches a
            // decode result that disagrees with it.
            throw InvalidSkinException(UiText.of(SkinsStrings.invalidCorrupt))
        }
        return ValidSkinPng(bytes, pixels)
    }

    /**
     * Adivina el modelo de brazos: en una skin slim las dos columnas exteriores
     * del brazo derecho (x 54..55, y 20..31 a escala 64) quedan transparentes.
     * Las skins heredadas de 64×32 son siempre clásicas.
     */
    fun guessVariant(png: ValidSkinPng): SkinVariant {
        if (png.legacy) return SkinVariant.CLASSIC
        val p = png.pixels
        val s = p.width / 64
        // For a 64-wide texture s = 1, so this checks the 2×12 strip x 54..55, y 20..31. Any texel
        // with nonzero alpha there makes the skin classic, whatever its color.
        val empty = (20 * s until 32 * s).all { y ->
            (54 * s until 56 * s).all { x -> p.get(x, y) ushr 24 == 0 }
        }
        return if (empty) SkinVariant.SLIM else SkinVariant.CLASSIC
    }

    /**
     * Predicado de tamaño, sin decodificar nada. Los dos tamaños válidos:
     *
     *  - 64×64: el formato actual, con capas de overlay.
     *  - 64×32: el formato heredado.
     */
    fun isSkinSize(width: Int, height: Int): Boolean =
        width == 64 && (height == 64 || height == 32)

    fun isPng(bytes: ByteArray): Boolean {
        // The 24-byte minimum covers the 8-byte signature plus the IHDR length, type, width and
        // height that headerSize reads at offsets 8..23. A true result therefore keeps those reads
        // in bounds.
        if (bytes.size < 8 + 16) return false
        return SIGNATURE.indices.all { bytes[it] == SIGNATURE[it] }
    }

    /**
     * Lee el ancho/alto declarados en el `IHDR` sin decodificar ni un píxel.
     *
     * El PNG abre con la firma de 8 bytes y luego el chunk `IHDR`: 4 bytes de
     * longitud, el tipo `IHDR`, y arrancando en el offset 16 un ancho y un alto
     * de 4 bytes cada uno, big-endian. Devuelve `null` si la cabecera no tiene
     * esa forma.
     */
    fun headerSize(bytes: ByteArray): Pair<Int, Int>? {
        if (!isPng(bytes) || bytes.size < 24) return null
        if (String(bytes, 12, 4, Charsets.US_ASCII) != "IHDR") return null
        fun int(at: Int): Int =
            ((bytes[at].toInt() and 0xFF) shl 24) or
                ((bytes[at + 1].toInt() and 0xFF) shl 16) or
                ((bytes[at + 2].toInt() and 0xFF) shl 8) or
                (bytes[at + 3].toInt() and 0xFF)
        // Width sits at offset 16 and height at 20. A declared value of 2^31 or more reads as
        // negative and then fails isSkinSize.
        return int(16) to int(20)
    }

    /**
     * Decodifica los píxeles ARGB con [SafeImages], con un tope de [maxPixels].
     * Devuelve `null` si los bytes son demasiados o no decodifican.
     */
    fun decode(bytes: ByteArray, maxPixels: Long = MAX_TEXTURE_PIXELS): SkinPixels? {
        // Tope duro de bytes antes de pagar el decode.
        if (bytes.size > MAX_BYTES * 16) return null
        val d = SafeImages.decode(bytes, maxPixels) ?: return null
        // This product cannot overflow Int, because SafeImages.decode is given maxPixels. The
        // default cap is 2048 × 1024 = 2,097,152 ints.
        val argb = IntArray(d.width * d.height)
        d.readPixels(argb, 0, 0, d.width, d.height)
        return SkinPixels(d.width, d.height, argb)
    }
}
