package com.allavel.launcher.features.importer

import com.allavel.launcher.core.storage.JsonFileStore
import java.nio.file.Path

/**
 * Merkt sich, welche Quell-Instanzen bereits importiert wurden.
 */
class MigrationJournal(file: Path) {

    /**
     * When the file does not exist yet, the store starts from an empty journal.
     */
    private val store = JsonFileStore(file, MigrationJournalFile.serializer()) { MigrationJournalFile() }

    /** Der letzte Import-Eintrag für [key], falls vorhanden. */
    fun entry(key: String): JournalEntry? =
        store.value.imported.lastOrNull { it.key == key }

    /** Trägt [key] ein; ein vorheriger Eintrag für denselben Schlüssel
     *  wird dabei ersetzt, nicht dupliziert. */
    fun record(key: String, instanceId: String, name: String, at: Long = System.currentTimeMillis()) =
        store.update { f ->
            f.copy(imported = f.imported.filterNot { it.key == key } + JournalEntry(key, instanceId, name, at))
        }
}
