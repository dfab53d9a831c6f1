package com.allavel.launcher.i18n

import java.util.concurrent.ConcurrentHashMap

/**
 * Keys registered at runtime, add-if-absent by their English text. [all] is process-wide and
 * thread-safe.
 */
object TrRegistry {
  private val all = ConcurrentHashMap<String, Tr>()

  /** Idempotent; first registration wins. */
  fun register(tr: Tr) {
    // Keyed by English text, so a later Tr with the same text but another key is dropped.
    all.putIfAbsent(tr.en, tr)
  }

  /** All keys registered so far in this process, sorted by key. */
  fun snapshot(): List<Tr> = all.values.sortedBy { it.key }
}
