package com.allavel.launcher.features.hosting.local

import java.nio.file.Files
import java.nio.file.Path
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties

/**
 * Reads and writes `server.properties` in the Java-properties format the
 * server expects (one `key=value` pair per line).
 */
object ServerProperties {
    /**
     * Returns an empty map when the file is absent. A repeated key keeps its first position and
     * takes its last value.
     */
    fun read(file: Path): LinkedHashMap<String, String> {
        val result = linkedMapOf<String, String>()
        if (!Files.exists(file)) return result

        // Use a Properties subclass that records values in insertion order.
        val props = object : Properties() {
            // Properties.load stores each pair through put, in file order.
            override fun put(key: Any, value: Any): Any? {
                result[key as String] = value as String
                return super.put(key, value)
            }
        }
        Files.newInputStream(file).use { props.load(it) }
        return result
    }

    /**
     * Writes [values] into `server.properties`.
     *
     * An existing file is loaded as a [PropertiesDocument] and updated with
     * [values]; otherwise a new document is started with a header comment.
     */
    fun write(file: Path, values: Map<String, String>) {
        val document = if (Files.exists(file)) {
            PropertiesDocument.read(file)
        } else {
            PropertiesDocument.empty(
                listOf(
                    "#Minecraft server properties",
                    "#Written by Allavel Launcher " +
                        ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME),
                ),
            )
        }
        document.setAll(values)
        document.save(file)
    }

    /// Escapes a key or value for a Java properties file: backslashes, control
    /// characters, separators and comment markers are escaped, a space is escaped
    /// in keys or at the start of a value, and every character outside printable
    /// ASCII is written as a `\uXXXX` escape.
    fun escape(text: String, isKey: Boolean): String = buildString {
        text.forEachIndexed { index, c ->
            when {
                c == '\\' -> append("\\\\")
                c == '\t' -> append("\\t")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\u000C' -> append("\\f")
                // Load strips whitespace before a value, so only a value's leading space needs
                // escaping: " a b" becomes "\ a b".
                c == ' ' && (isKey || index == 0) -> append("\\ ")
                c == '=' || c == ':' || c == '#' || c == '!' -> append('\\').append(c)
                c.code in 0x20..0x7E -> append(c)
                else -> append("\\u%04X".format(c.code))
            }
        }
    }
}
