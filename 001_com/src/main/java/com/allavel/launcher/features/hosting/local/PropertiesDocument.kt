package com.allavel.launcher.features.hosting.local

import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Java `.properties` document that PRESERVES the user's comments, blank lines and value escapes.
 *
 * PARSE: line-based with backslash-continuation support, values take the RAW verbatim text. A
 * logical entry whose text isn't a single `key=value` line round-trips as Raw (byte-for-byte
 * save). RENDER naive `escape(k)=escape(v)` ONLY for newly written or changed keys: everything
 * else keeps its exact raw text, so no edit rewrites the bytes of anything it didn't touch.
 * Newline sequence: "\n".
 */
class PropertiesDocument private constructor(private val entries: MutableList<Entry>) {

    /**
     * Searches from the end so the last duplicate wins, matching Properties.load, where later keys
     * overwrite earlier ones.
     */
    operator fun get(key: String): String? = entries
        .asReversed()
        .filterIsInstance<Entry.Pair>()
        .firstOrNull { it.key == key }?.value

    /** Updates the last entry for `key` in place (keeping its position); appends a
     *  naive-escaped line for a brand-new key. */
    fun set(key: String, value: String) {
        // Only the last duplicate is replaced. Earlier ones stay as they are, and get still
        // returns the new value.
        val i = entries.indexOfLast { it is Entry.Pair && it.key == key }
        if (i >= 0) {
            val e = entries[i] as Entry.Pair
            // Value unchanged → leave the ORIGINAL line text untouched (no rewrite).
            if (e.value != value) entries[i] = Entry.Pair(key, value, raw = null)
        } else {
            entries += Entry.Pair(key, value, raw = null)
        }
    }

    /** Sets every key/value pair of `values`. */
    fun setAll(values: Map<String, String>) {
        for ((k, v) in values) set(k, v)
    }

    /** Removes every entry with the given key. */
    fun remove(key: String) {
        // Drops every duplicate of the key, not just the last.
        entries.removeAll { it is Entry.Pair && it.key == key }
    }

    fun toMap(): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        // On a duplicate key the later value overwrites, but the key keeps the position of its
        // first occurrence.
        for (e in entries) if (e is Entry.Pair) map[e.key] = e.value
        return map
    }

    fun render(): String {
        val sb = StringBuilder()
        for (e in entries) {
            when (e) {
                is Entry.Raw -> sb.append(e.text)
                is Entry.Pair -> sb.append(
                    e.raw ?: "${ServerProperties.escape(e.key, isKey = true)}=" +
                        ServerProperties.escape(e.value, isKey = false),
                )
            }
            // Every entry is followed by '\n', so a file without a final newline gains one on
            // save.
            sb.append('\n')
        }
        return sb.toString()
    }

    /** Atomic save (tmp + atomic move) — never leaves a half-written file. */
    fun save(file: Path) {
        Files.createDirectories(file.toAbsolutePath().parent)
        // The temp file sits in the same directory so the atomic move stays within one filesystem.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        // ISO-8859-1 maps each byte to one char and back, so untouched raw text keeps its exact
        // bytes.
        Files.write(tmp, render().toByteArray(Charsets.ISO_8859_1))
        Files.move(
            tmp,
            file,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private sealed interface Entry {
        /** Comment, blank line, or any logical line that isn't a single key/value pair. */
        data class Raw(val text: String) : Entry

        /**
         * A decoded key/value. `raw` = the exact original logical-line text;
         * null means a newly written key rendered naively.
         */
        data class Pair(val key: String, val value: String, val raw: String?) : Entry
    }

    companion object {
        /** Document holding only the given header lines as raw text. */
        fun empty(header: List<String> = emptyList()): PropertiesDocument =
            PropertiesDocument(ArrayList<Entry>().apply { header.forEach { add(Entry.Raw(it)) } })

        /** Reads a properties file; missing file → an empty document. */
        fun read(file: Path): PropertiesDocument = if (Files.exists(file)) {
            parse(String(Files.readAllBytes(file), Charsets.ISO_8859_1))
        } else {
            empty()
        }

        /** Splits into logical lines (backslash continuation), keeping EVERY line — comments,
         *  blanks, and anything unparseable as Raw. Escapes and unicode length semantics come
         *  from the JDK's own Properties.load. */
        fun parse(text: String): PropertiesDocument {
            // CRLF is replaced before lone CR; otherwise each CRLF would become two line breaks.
            val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
            val physical = normalized.split('\n').let {
                // A trailing "\n" yields a spurious final empty element; drop exactly that one.
                if (it.lastOrNull() == "") it.dropLast(1) else it
            }
            val entries = ArrayList<Entry>()
            var i = 0
            while (i < physical.size) {
                val line = physical[i]
                val trimmed = line.trimStart(' ', '\t', '\u000C')
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                    // Keep comments and blank lines verbatim.
                    entries += Entry.Raw(line)
                    i += 1
                    continue
                }
                // Logical line = physical lines joined while each ends with an UNESCAPED backslash
                // (a trailing odd number of backslashes). Java strips the leading whitespace of the
                // physical LINES, so joining the verbatim raw text through Properties.load below is
                // equivalent for keys/values even when the value starts with a tab.
                val logical = ArrayList<String>()
                logical += line
                // Stops at end of input, so a dangling continuation on the last line just closes
                // the entry.
                while (endsWithContinuation(logical.last()) && i + logical.size < physical.size) {
                    logical += physical[i + logical.size]
                }
                i += logical.size

                // Joined with "\n", so render re-emits the original physical lines with LF endings
                // only.
                val raw = logical.joinToString("\n")
                val props = Properties()
                // Zero keys or more than one key in a logical line falls back to Raw. A lone "=v"
                // still counts as one key, the empty string.
                props.load(StringReader(raw))
                val key = props.stringPropertyNames().singleOrNull()
                if (key == null) {
                    // Unparseable or multi-key entry: keep its raw text verbatim.
                    entries += Entry.Raw(raw)
                } else {
                    entries += Entry.Pair(key, props.getProperty(key), raw = raw)
                }
            }
            return PropertiesDocument(entries)
        }

        private fun endsWithContinuation(line: String): Boolean {
            var n = 0
            var j = line.length - 1
            while (j >= 0 && line[j] == '\\') {
                n++
                j--
            }
            // Only an odd run of trailing backslashes continues the line. "a\\\\" (two
            // backslashes) is an escaped backslash, so the line ends there.
            return n % 2 == 1
        }
    }
}
