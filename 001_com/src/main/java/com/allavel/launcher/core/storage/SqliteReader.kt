package com.allavel.launcher.core.storage

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A small, strict, read-only SQLite 3 reader.
 *
 * It parses the file format directly (header, table b-trees, overflow pages,
 * records), reading the bytes from a [FileChannel].
 *
 * A `-wal` sidecar is honoured read-only: committed frames whose checksums
 * verify are overlaid onto the base pages, so data that has not yet been
 * checkpointed still appears, and the files are never written. Scope is
 * narrower than full SQLite: rowid (table) b-trees and UTF-8 text only — no
 * indexes, UTF-16, or encryption.
 */
internal class SqliteReader private constructor(
    private val channel: FileChannel,
    private val wal: FileChannel?,
) : AutoCloseable {

    private var pageSize = 0
    private var usable = 0
    private var pageCount = 0L
    /** WAL page number → file offset of its latest committed frame's content. */
    private val walPages = HashMap<Long, Long>()

    private fun open() {
        val h = readAt(channel, 0, 100)
        val magic = String(h.array(), 0, 16, Charsets.US_ASCII)
        if (magic != "SQLite format 3\u0000") {
            throw SqliteFormatException("not a SQLite 3 database")
        }
        val rawSize = h.getShort(16).toInt() and 0xFFFF
        pageSize = if (rawSize == 1) 65536 else rawSize // 1 encodes 65536
        if (pageSize < 512 || pageSize and (pageSize - 1) != 0) {
            throw SqliteFormatException("bad page size $pageSize")
        }
        // Reserved bytes at the end of every page carry no data; the text
        // encoding must be UTF-8 (1) for the readers to make sense of strings.
        usable = pageSize - (h.get(20).toInt() and 0xFF)
        val enc = h.getInt(56)
        // Encoding 0 is accepted as UTF-8 alongside 1.
        if (enc != 0 && enc != 1) throw SqliteFormatException("only UTF-8 databases are supported (encoding $enc)")
        pageCount = channel.size() / pageSize
        wal?.let { readWal(it) }
    }

    /** Applies a live WAL: parses header frame by frame, keeps committed pages. */
    private fun readWal(wal: FileChannel) {
        if (wal.size() < 32) return
        val hdr = readAt(wal, 0, 32)
        val magic = hdr.getInt(0)
        if (magic != 0x377f0682 && magic != 0x377f0683) return // not a valid WAL
        // The low bit of the magic selects the byte order for the checksum words, not for the rest
        // of the header.
        val bigEndian = magic and 1 == 1 // checksum byte order, per the header
        // A WAL written with another page size cannot overlay these pages, so it is ignored
        // entirely.
        if (hdr.getInt(8) != pageSize) return // other page size: ignore the WAL
        val salt1 = hdr.getInt(16)
        val salt2 = hdr.getInt(20)
        var cksum = checksum(hdr.array(), 0, 24, bigEndian, 0, 0)
        if (cksum.first != hdr.getInt(24) || cksum.second != hdr.getInt(28)) return

        val committed = HashMap<Long, Long>()
        val pending = HashMap<Long, Long>()
        val frameLen = 24L + pageSize
        var off = 32L
        while (off + frameLen <= wal.size()) {
            val f = readAt(wal, off, frameLen.toInt())
            // A salt mismatch means stale frames left over from an older
            // incarnation of this WAL: clean end of the live part.
            if (f.getInt(8) != salt1 || f.getInt(12) != salt2) break
            // The checksum runs on from the previous frame.
            cksum = checksum(f.array(), 0, 8, bigEndian, cksum.first, cksum.second)
            cksum = checksum(f.array(), 24, pageSize, bigEndian, cksum.first, cksum.second)
            if (cksum.first != f.getInt(16) || cksum.second != f.getInt(20)) break // torn tail
            // Frames are only staged here; a page becomes visible once a later commit frame closes
            // its transaction, so a trailing uncommitted transaction is dropped.
            pending[f.getInt(0).toLong() and 0xFFFFFFFFL] = off + 24
            val commit = f.getInt(4).toLong() and 0xFFFFFFFFL
            if (commit != 0L) { // commit frame: the transaction is durable
                committed.putAll(pending)
                pending.clear()
                // The commit frame's database size replaces the size taken from the file length,
                // so pages appended only in the WAL pass the range check in page().
                pageCount = commit // page count recorded at this commit
            }
            off += frameLen
        }
        walPages.putAll(committed)
    }

    /** SQLite's running WAL checksum over [len] bytes starting at [from]. */
    private fun checksum(
        b: ByteArray,
        from: Int,
        len: Int,
        bigEndian: Boolean,
        s0: Int,
        s1: Int,
    ): Pair<Int, Int> {
        val buf = ByteBuffer.wrap(b, from, len).order(
            if (bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN,
        )
        var a = s0
        var c = s1
        var i = 0
        while (i < len) {
            // Each step consumes two 32-bit words, so len must be a multiple of 8; the header span
            // (24) and page sizes always are.
            a += buf.getInt(from + i) + c
            c += buf.getInt(from + i + 4) + a
            i += 8
        }
        return a to c
    }

    /** The bytes of page [number] (1-based), WAL-overlaid when committed there. */
    private fun page(number: Long): ByteBuffer {
        if (number < 1 || number > pageCount) throw SqliteFormatException("page $number out of range")
        // walPages is filled only when a WAL channel exists, so wal is non-null whenever a hit
        // occurs.
        walPages[number]?.let { return readAt(wal!!, it, pageSize) }
        return readAt(channel, (number - 1) * pageSize, pageSize)
    }

    data class Table(val name: String, val rootPage: Long, val columns: List<String>)

    /** sqlite_master, restricted to real tables. */
    fun tables(): Map<String, Table> = scan(1).mapNotNull { (_, row) ->
        if (row.getOrNull(0) != "table") return@mapNotNull null
        /**
         * sqlite_master columns are type, name, tbl_name, rootpage, sql.
         */
        val name = row.getOrNull(1) as? String ?: return@mapNotNull null
        val root = row.getOrNull(3) as? Long ?: return@mapNotNull null
        val sql = row.getOrNull(4) as? String ?: return@mapNotNull null
        /**
         * A table with rootpage 0 has no b-tree in this file.
         */
        if (root <= 0) return@mapNotNull null // no b-tree to scan
        Table(name, root, columnNames(sql))
    }.associateBy { it.name }

    /** Every row of [table] as a column-name → value map. */
    fun rows(table: Table): List<Map<String, Any?>> =
        scan(table.rootPage).map { (_, values) ->
            table.columns.withIndex().associate { (i, name) -> name to values.getOrNull(i) }
        }

    /** Walks the table b-tree under [root], yielding (rowid, record values). */
    private fun scan(root: Long): List<Pair<Long, List<Any?>>> {
        val out = ArrayList<Pair<Long, List<Any?>>>()
        val visited = HashSet<Long>()

        fun walk(number: Long, depth: Int = 0) {
            // Any page reached twice is rejected, which also catches two subtrees sharing a child;
            // the depth cap bounds recursion on corrupt trees.
            if (depth > 64 || !visited.add(number)) throw SqliteFormatException("b-tree loop at page $number")
            val p = page(number)
            // Only the header moves by 100 bytes; cell offsets stay relative to the page start, so
            // cells are read at their raw offset.
            val base = if (number == 1L) 100 else 0 // page 1 starts with the db header
            when (val type = p.get(base).toInt() and 0xFF) {
                0x0D -> { // leaf: the rows
                    val count = p.getShort(base + 3).toInt() and 0xFFFF
                    for (i in 0 until count) {
                        val cell = p.getShort(base + 8 + 2 * i).toInt() and 0xFFFF
                        out.add(leafCell(p, cell))
                    }
                }
                // Interior headers are 12 bytes, with the right-most child pointer at offset 8;
                // leaf headers are 8 bytes. Visiting left children first keeps the rows in rowid
                // order.
                0x05 -> { // interior: subtrees left to right, keys discarded
                    val count = p.getShort(base + 3).toInt() and 0xFFFF
                    for (i in 0 until count) {
                        val cell = p.getShort(base + 12 + 2 * i).toInt() and 0xFFFF
                        walk(p.getInt(cell).toLong() and 0xFFFFFFFFL, depth + 1)
                    }
                    walk(p.getInt(base + 8).toLong() and 0xFFFFFFFFL, depth + 1)
                }
                else -> throw SqliteFormatException("page $number is not a table b-tree page (type $type)")
            }
        }

        walk(root)
        return out
    }

    /** One b-tree leaf cell: the record, with any overflow chain reassembled. */
    private fun leafCell(page: ByteBuffer, start: Int): Pair<Long, List<Any?>> {
        var pos = start
        val (payloadSize, n1) = varint(page, pos); pos += n1
        val (rowid, n2) = varint(page, pos); pos += n2
        // The cap bounds the ByteArray allocated below, so a corrupt size varint cannot request
        // gigabytes; a negative value cannot come from a valid varint.
        if (payloadSize < 0 || payloadSize > MAX_PAYLOAD) throw SqliteFormatException("payload too large ($payloadSize)")
        val size = payloadSize.toInt()
        val maxLocal = usable - 35
        val inPage = if (size <= maxLocal) size else {
            // Table-leaf spill rule from the file format. For example, with usable 4096, maxLocal
            // is 4061 and minLocal is 489; a 5000-byte payload keeps 489 + 4511 % 4092 = 908 bytes
            // here and puts the rest on overflow pages.
            val minLocal = (usable - 12) * 32 / 255 - 23
            val k = minLocal + (size - minLocal) % (usable - 4)
            if (k <= maxLocal) k else minLocal
        }
        val payload = ByteArray(size)
        page.get(pos, payload, 0, inPage)
        if (inPage < size) {
            var next = page.getInt(pos + inPage).toLong() and 0xFFFFFFFFL
            var written = inPage
            var pages = 0
            while (written < size) {
                // A zero link while bytes are still missing means the chain ended early; the page
                // cap stops a cycle through distinct pages.
                if (next == 0L || pages++ > MAX_OVERFLOW_PAGES) throw SqliteFormatException("broken overflow chain")
                val op = page(next)
                val chunk = minOf(usable - 4, size - written)
                op.get(4, payload, written, chunk)
                written += chunk
                next = op.getInt(0).toLong() and 0xFFFFFFFFL
            }
        }
        return rowid to record(payload)
    }

    /** Decodes a record: serial types in the header, values in the body. */
    private fun record(payload: ByteArray): List<Any?> {
        val buf = ByteBuffer.wrap(payload)
        var hp = 0
        val (headerSize, hn) = varint(buf, hp); hp += hn
        // The header size counts its own varint, so the body starts exactly at headerSize.
        var bp = headerSize.toInt()
        val values = ArrayList<Any?>()

        fun readSigned(length: Int): Long {
            var v = 0L
            repeat(length) { v = (v shl 8) or (payload[bp++].toLong() and 0xFF) }
            // This sign-extends big-endian two's complement. For example, the bytes FF FF FE with
            // length 3 give 0xFFFFFE, and shifting left then right by 40 gives -2.
            val shift = 64 - 8 * length
            return (v shl shift) shr shift
        }

        while (hp < headerSize) {
            val (type, vn) = varint(buf, hp); hp += vn
            val value: Any? = when {
                type == 0L -> null
                type in 1..4 -> readSigned(type.toInt())
                type == 5L -> readSigned(6)
                type == 6L -> readSigned(8)
                type == 7L -> Double.fromBits(readSigned(8))
                type == 8L -> 0L
                type == 9L -> 1L
                // An even type N of 12 or more is a blob of (N-12)/2 bytes; an odd one is text of
                // (N-13)/2 bytes, so type 19 is 3 bytes of text.
                type >= 12 && type % 2 == 0L -> {
                    val len = ((type - 12) / 2).toInt()
                    payload.copyOfRange(bp, bp + len).also { bp += len }
                }
                type >= 13 -> {
                    val len = ((type - 13) / 2).toInt()
                    String(payload, bp, len, Charsets.UTF_8).also { bp += len }
                }
                else -> throw SqliteFormatException("bad serial type $type")
            }
            values += value
            // This is checked after every value so a bad header fails with a format error rather
            // than reading past the record.
            if (bp > payload.size) throw SqliteFormatException("record overruns its payload")
        }
        return values
    }

    override fun close() {
        channel.close()
        wal?.close()
    }

    companion object {
        private const val MAX_PAYLOAD = 64L * 1024 * 1024
        private const val MAX_OVERFLOW_PAGES = 1_000_000 // sanity bound

        fun open(file: Path): SqliteReader {
            val channel = FileChannel.open(file, StandardOpenOption.READ)
            // The WAL sidecar, if any, is opened independently; failure to open
            // it just loses the WAL overlay (the base file is still readable).
            val walFile = file.resolveSibling(file.fileName.toString() + "-wal")
            // A missing or unopenable sidecar leaves wal null, and pages are then read from the
            // base file only.
            val wal = if (Files.isRegularFile(walFile)) {
                runCatching { FileChannel.open(walFile, StandardOpenOption.READ) }.getOrNull()
            } else null
            return try {
                SqliteReader(channel, wal).also { it.open() }
            } catch (e: Throwable) {
                // Both channels are closed if header parsing fails, because the caller never
                // receives the reader to close.
                channel.close()
                wal?.close()
                throw e
            }
        }

        private fun readAt(channel: FileChannel, offset: Long, length: Int): ByteBuffer {
            val buf = ByteBuffer.allocate(length)
            var pos = offset
            while (buf.hasRemaining()) {
                // A positional read may return fewer bytes than requested, so it loops; a negative
                // count means the file ended before the range did.
                val n = channel.read(buf, pos)
                if (n < 0) throw SqliteFormatException("unexpected end of file at $pos")
                pos += n
            }
            // After flip the buffer spans exactly the bytes read, starting at 0.
            return buf.flip()
        }

        /** SQLite's 1–9 byte big-endian base-128 varint (9th byte keeps 8 bits). */
        internal fun varint(buf: ByteBuffer, pos: Int): Pair<Long, Int> {
            var v = 0L
            for (i in 0 until 8) {
                val b = buf.get(pos + i).toInt() and 0xFF
                v = (v shl 7) or (b and 0x7F).toLong()
                // A clear high bit ends the varint. For example, 0x81 0x00 gives (1 shl 7) or 0 =
                // 128 in 2 bytes.
                if (b and 0x80 == 0) return v to i + 1
            }
            // The ninth byte contributes all 8 bits, giving 7*8+8 = 64 bits in total.
            v = (v shl 8) or (buf.get(pos + 8).toLong() and 0xFF)
            return v to 9
        }

        /**
         * Column names of a `CREATE TABLE` statement, in order: the strings
         * inside the outer parentheses split at top level. Constraint definitions
         * (PRIMARY KEY / UNIQUE / FOREIGN KEY / CHECK / CONSTRAINT) produce no names.
         */
        internal fun columnNames(sql: String): List<String> {
            // Strip -- and /* */ comments first so parentheses or quotes inside
            // comments cannot desynchronise the paren depth or the quote state.
            // The patterns do not know about string literals.
            val clean = sql
                .replace(Regex("--[^\n]*"), " ")
                .replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), " ")
            val open = clean.indexOf('(')
            val close = clean.lastIndexOf(')')
            // Without a parenthesised body there are no columns, and rows() then yields empty
            // maps.
            if (open < 0 || close <= open) return emptyList()
            val cols = ArrayList<String>()
            val cur = StringBuilder()
            var depth = 0
            var quote = ' '
            for (c in clean.substring(open + 1, close)) {
                when {
                    quote != ' ' -> { cur.append(c); if (c == quote) quote = ' ' }
                    c == '\'' || c == '"' || c == '`' -> { quote = c; cur.append(c) }
                    c == '[' -> { quote = ']'; cur.append(c) }
                    c == '(' -> { depth++; cur.append(c) }
                    c == ')' -> { depth--; cur.append(c) }
                    // Only top-level commas split definitions. In "a INT, b TEXT DEFAULT 'x,y',
                    // PRIMARY KEY(a)" the quoted comma and the parenthesised part stay whole,
                    // giving [a, b].
                    c == ',' && depth == 0 -> { cols += cur.toString(); cur.setLength(0) }
                    else -> cur.append(c)
                }
            }
            cols += cur.toString()
            val constraints = setOf("PRIMARY", "UNIQUE", "FOREIGN", "CHECK", "CONSTRAINT")
            return cols.map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { def ->
                val name = when (def[0]) {
                    '"', '`' -> def.substring(1, def.indexOf(def[0], 1).coerceAtLeast(1))
                    '[' -> def.substring(1, def.indexOf(']').coerceAtLeast(1))
                    else -> def.split(Regex("\\s+"), limit = 2)[0]
                }
                // Only an unquoted leading keyword is treated as a constraint, so a quoted column
                // named "unique" is kept.
                if (def[0].isLetter() && name.uppercase(Locale.ROOT) in constraints) null else name
            }
        }

        /**
         * Parses a TEXT value as JSON, or a JSONB blob into a [JsonElement]: the
         * JSONB header byte packs a 4-bit type and a 4-bit payload size (inline,
         * or 1/2/4/8 extra bytes for the values 12–15); labels of object members
         * are JSONB elements themselves. Anything else, or a value that does not
         * parse, gives null.
         */
        fun json(value: Any?): JsonElement? = when (value) {
            is String -> runCatching { Json.parseToJsonElement(value) }.getOrNull()
            is ByteArray -> runCatching { Jsonb(value).read(0, value.size).first }.getOrNull()
            else -> null
        }
    }

    private class Jsonb(private val bytes: ByteArray) {
        /** The element starting at [pos]; returns it with the position after it. */
        fun read(pos: Int, limit: Int): Pair<JsonElement, Int> {
            val head = bytes[pos].toInt() and 0xFF
            val type = head and 0x0F
            val s = head shr 4
            val (size, headSize) = when {
                // Sizes 0 to 11 are stored in the head byte itself; 12 to 15 select a 1, 2, 4 or 8
                // byte big-endian size after it.
                s <= 11 -> s.toLong() to 1
                s == 12 -> readUnsigned(pos + 1, 1) to 2
                s == 13 -> readUnsigned(pos + 1, 2) to 3
                s == 14 -> readUnsigned(pos + 1, 4) to 5
                else -> readUnsigned(pos + 1, 8) to 9
            }
            val start = pos + headSize
            val end = start + size.toInt()
            // Children are bounded by their container's end, so nested sizes cannot read past the
            // parent.
            if (end > limit) throw SqliteFormatException("JSONB element overruns its container")
            fun text() = String(bytes, start, size.toInt(), Charsets.UTF_8)
            val element: JsonElement = when (type) {
                0 -> JsonNull
                1 -> JsonPrimitive(true)
                2 -> JsonPrimitive(false)
                3, 4, 5, 6 -> { // numbers, stored as text
                    val t = text()
                    t.toLongOrNull()?.let { JsonPrimitive(it) }
                        ?: t.toDoubleOrNull()?.let { JsonPrimitive(it) }
                        ?: JsonPrimitive(t)
                }
                7 -> JsonPrimitive(text())
                // These text kinds keep JSON escapes, which are decoded by parsing them as a
                // quoted JSON string.
                8, 9 -> JsonPrimitive((Json.parseToJsonElement("\"${text()}\"") as JsonPrimitive).content)
                10 -> JsonPrimitive(text())
                11 -> { // ARRAY: payload is a sequence of JSONB values
                    val items = ArrayList<JsonElement>()
                    var p = start
                    while (p < end) { val (e, next) = read(p, end); items += e; p = next }
                    JsonArray(items)
                }
                12 -> { // OBJECT: payload is a sequence of (JSONB label, JSONB value)
                    val map = LinkedHashMap<String, JsonElement>()
                    var p = start
                    while (p < end) {
                        val (k, afterKey) = read(p, end)
                        val (v, next) = read(afterKey, end)
                        // A label that is not a primitive fails this cast, and json() turns that
                        // into null.
                        map[(k as JsonPrimitive).content] = v
                        p = next
                    }
                    JsonObject(map)
                }
                else -> throw SqliteFormatException("bad JSONB type $type")
            }
            // The end offset lets array and object loops step to the next sibling.
            return element to end
        }

        private fun readUnsigned(pos: Int, n: Int): Long {
            var v = 0L
            repeat(n) { v = (v shl 8) or (bytes[pos + it].toLong() and 0xFF) }
            return v
        }
    }
}
