package com.allavel.launcher.features.modules.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/** Ring buffer thread-safe por módulo con revisión observable. */
class ModuleLog(
    private val moduleId: String,
    private val capacity: Int = 5000,
) {
    private val diag = LoggerFactory.getLogger("module.$moduleId")

    private val entries = ArrayDeque<ModuleLogEntry>()
    private var next = 0L
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /** Añade una entrada con timestamp actual y actualiza la revisión. */
    fun add(level: ModuleLogLevel, message: String, stack: String? = null) {
        // The index is assigned and the buffer trimmed under the lock. Forwarding to slf4j happens
        // after the lock is released.
        val entry = synchronized(this) {
            val created = ModuleLogEntry(
                index = next++,
                timestampMillis = System.currentTimeMillis(),
                level = level,
                message = message,
                stack = stack,
            )
            entries.addLast(created)
            // The oldest entries are dropped first. With capacity 5000, adding index 5000 evicts
            // index 0. A capacity of zero or less keeps nothing.
            while (entries.size > capacity) entries.removeFirst()
            created
        }
        when (level) {
            // DEBUG entries stay only in the in-memory buffer.
            ModuleLogLevel.DEBUG -> Unit
            ModuleLogLevel.INFO -> diag.info(message)
            ModuleLogLevel.WARN -> diag.warn(message)
            ModuleLogLevel.ERROR -> if (stack != null) diag.error("{}\n{}", message, stack) else diag.error(message)
        }
        // The revision equals the number of entries ever added. After indices 0 through 4 it is 5.
        _revision.value = entry.index + 1
    }

    /** Copia inmutable de las entradas. */
    fun snapshot(): List<ModuleLogEntry> = synchronized(this) { entries.toList() }

    /** Limpia la consola visible sin tocar los logs diag externos ni reciclar índices. */
    fun clear() {
        synchronized(this) {
            // next is left alone, so entries added after a clear continue the old index sequence.
            entries.clear()
            _revision.value = next
        }
    }
}
