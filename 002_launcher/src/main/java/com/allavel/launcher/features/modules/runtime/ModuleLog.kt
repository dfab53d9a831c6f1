package com.allavel.launcher.features.modules.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * Registro de logs por instalación. Las entradas se retienen en memoria (buffer acotado a [capacity]);
 * desde INFO se reenvían al log global con prefijo `module.<id>`.
 *
 * Mezcla de lock de instancia (índice + buffer) con un [MutableStateFlow] que señala "hubo entrada
 * nueva" para repintar.
 */
class ModuleLog(
    private val moduleId: String,
    private val capacity: Int = 5000,
) {
    private val diag = LoggerFactory.getLogger("module.$moduleId")

    private val entries = ArrayDeque<ModuleLogEntry>()
    private var next = 0L

    // Bandera de repintado: cambia en cada entrada nueva. Los observadores suscritos a ella
    // redibujan; quien lee el contenido toma un snapshot() completo al repintar.
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /** Anota la entrada y la reenvía al log global según su severidad. */
    fun add(level: ModuleLogLevel, message: String, stack: String? = null) {
        // The index is taken and the entry queued under one lock, so buffer order matches index
        // order. With capacity 5000, the 5001st add drops the entry with index 0, and a capacity
        // of zero or less keeps nothing.
        val entry = synchronized(this) {
            val entry = ModuleLogEntry(next++, System.currentTimeMillis(), level, message, stack)
            entries.addLast(entry)
            while (entries.size > capacity) entries.removeFirst()
            entry
        }

        // Forwarding runs outside the lock so a slow global logger does not hold up other writers
        // or snapshot().
        when (level) {
            ModuleLogLevel.DEBUG -> Unit // DEBUG no se reenvía al log global
            ModuleLogLevel.INFO -> diag.info(message)
            ModuleLogLevel.WARN -> diag.warn(message)
            ModuleLogLevel.ERROR ->
                // La pila, si la hay, va tras el mensaje.
                if (stack != null) diag.error("{}\n{}", message, stack) else diag.error(message)
        }
        // The value is index + 1, so the first entry (index 0) moves it off the initial 0.
        _revision.value = entry.index + 1
    }

    /** Instantánea de las entradas viejas a nuevas. */
    fun snapshot(): List<ModuleLogEntry> = synchronized(this) { entries.toList() }

    /** Tira el buffer retenido. */
    fun clear() {
        synchronized(this) {
            entries.clear()
            _revision.value = next
        }
    }
}
