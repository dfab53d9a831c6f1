package com.allavel.launcher.features.hosting.relay

import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/**
 * IP → ISO country, resolved from sorted range tables held in memory.
 *
 * A lookup is a binary search over the start addresses, followed by a check
 * against the matching end address. Country is stored as two letters in a
 * short: (first - 'A') * 32 + (second - 'A').
 */
class GeoIpCountries private constructor(
    private val v4Start: LongArray,
    private val v4End: LongArray,
    private val v4Country: ShortArray,
    private val v6StartHi: LongArray,
    private val v6StartLo: LongArray,
    private val v6EndHi: LongArray,
    private val v6EndLo: LongArray,
    private val v6Country: ShortArray,
) {
    val size: Int get() = v4Start.size + v6StartHi.size

    /** The ISO country code ("US", "BR", ...), or null when the address is missing, unparseable or not covered. */
    fun lookup(ip: String?): String? {
        val addr = IpRanges.literal(ip ?: return null) ?: return null
        return if (addr.size == 4) {
            var v = 0L
            for (b in addr) v = (v shl 8) or (b.toLong() and 0xff)
            find(v4Start.size, { v4Start[it] <= v }, { v <= v4End[it] }) { v4Country[it] }
        } else {
            val hi = half(addr, 0)
            val lo = half(addr, 8)
            find(v6StartHi.size,
                { cmp(v6StartHi[it], v6StartLo[it], hi, lo) <= 0 },
                { cmp(hi, lo, v6EndHi[it], v6EndLo[it]) <= 0 },
            ) { v6Country[it] }
        }
    }

    /**
     * Finds the last row whose start is at or below the address, then checks that row's end. This
     * relies on rows being sorted by start and not overlapping, and read keeps them in file order
     * without sorting.
     */
    private inline fun find(
        n: Int,
        startsBefore: (Int) -> Boolean,
        endsAfter: (Int) -> Boolean,
        code: (Int) -> Short,
    ): String? {
        var lo = 0
        var hi = n - 1
        var hit = -1
        while (lo <= hi) {
            // Using ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (startsBefore(mid)) { hit = mid; lo = mid + 1 } else hi = mid - 1
        }
        return if (hit >= 0 && endsAfter(hit)) decode(code(hit)) else null
    }

    companion object {
        /** Attribution text for the IP-to-country data. */
        const val ATTRIBUTION = "IP to country data by DB-IP (https://db-ip.com), CC BY 4.0"

        private fun half(b: ByteArray, from: Int): Long {
            var v = 0L
            for (i in from until from + 8) v = (v shl 8) or (b[i].toLong() and 0xff)
            return v
        }
        /**
         * Compares as unsigned because a half with its top bit set is negative as a signed Long,
         * which would sort it before lower addresses.
         */
        private fun cmp(aHi: Long, aLo: Long, bHi: Long, bLo: Long): Int =
            java.lang.Long.compareUnsigned(aHi, bHi).let { if (it != 0) it else java.lang.Long.compareUnsigned(aLo, bLo) }

        /** A 2-letter code packed into a short; null for anything that is not one. */
        private fun encode(cc: String): Short? {
            if (cc.length != 2 || cc.any { it !in 'A'..'Z' }) return null
            // For example "BR" gives (1 shl 5) or 17 = 49. The largest code, "ZZ", gives 825, so
            // every valid code fits in a non-negative short.
            return ((cc[0] - 'A') shl 5 or (cc[1] - 'A')).toShort()
        }
        private fun decode(s: Short): String? {
            val v = s.toInt()
            // A negative short is never produced by encode, so it is treated as no country.
            if (v < 0) return null
            return ('A' + (v shr 5)).toString() + ('A' + (v and 31))
        }

        /**
         * Reads the DB-IP CSV (optionally gzipped, detected by the stream's own
         * magic bytes rather than by file name); address,address,country per
         * line. Rows with an unset country or an unparseable address are skipped,
         * which is also how an empty dataset yields an empty table.
         */
        fun read(input: InputStream): GeoIpCountries {
            val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input)
            // Peeking at the first two bytes and resetting lets the CSV reader still see them when
            // the stream is not gzip.
            buffered.mark(2)
            val isGzip = buffered.read() == 0x1f && buffered.read() == 0x8b
            buffered.reset()
            val source = (if (isGzip) GZIPInputStream(buffered, 65536) else buffered).bufferedReader()

            val v4s = LongArrayBuilder()
            val v4e = LongArrayBuilder()
            val v4c = ShortArrayBuilder()
            val v6sh = LongArrayBuilder(); val v6sl = LongArrayBuilder()
            val v6eh = LongArrayBuilder(); val v6el = LongArrayBuilder()
            val v6c = ShortArrayBuilder()

            source.useLines { lines ->
                for (line in lines) {
                    val cols = line.split(',')
                    if (cols.size < 3) continue
                    val code = encode(cols[2].trim().trim('"')) ?: continue
                    val start = IpRanges.literal(cols[0].trim('"')) ?: continue
                    val end = IpRanges.literal(cols[1].trim('"')) ?: continue
                    // A row whose start and end are from different address families cannot form a
                    // range.
                    if (start.size != end.size) continue
                    if (start.size == 4) {
                        var s = 0L; for (b in start) s = (s shl 8) or (b.toLong() and 0xff)
                        var e = 0L; for (b in end) e = (e shl 8) or (b.toLong() and 0xff)
                        v4s.add(s); v4e.add(e); v4c.add(code)
                    } else {
                        v6sh.add(half(start, 0)); v6sl.add(half(start, 8))
                        v6eh.add(half(end, 0)); v6el.add(half(end, 8))
                        v6c.add(code)
                    }
                }
            }
            return GeoIpCountries(
                v4s.build(), v4e.build(), v4c.build(),
                v6sh.build(), v6sl.build(), v6eh.build(), v6el.build(), v6c.build(),
            )
        }

        fun read(file: Path): GeoIpCountries = Files.newInputStream(file).use(::read)
    }

    // Growable primitive arrays that double in capacity when full.
    private class LongArrayBuilder {
        var a = LongArray(1024)
        var n = 0
        fun add(v: Long) {
            if (n == a.size) a = a.copyOf(n * 2)
            a[n++] = v
        }
        /**
         * Trims to the filled length so the table arrays hold exactly one entry per row.
         */
        fun build(): LongArray = a.copyOf(n)
    }
    private class ShortArrayBuilder {
        var a = ShortArray(1024)
        var n = 0
        fun add(v: Short) {
            if (n == a.size) a = a.copyOf(n * 2)
            a[n++] = v
        }
        fun build(): ShortArray = a.copyOf(n)
    }
}
