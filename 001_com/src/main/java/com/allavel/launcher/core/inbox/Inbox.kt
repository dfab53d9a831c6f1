package com.allavel.launcher.core.inbox

import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText

import java.nio.file.Path
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Persisted store of inbox items, together with the registered [InboxSource]s.
 * Resolves item texts in the current language.
 */
class Inbox(
    file: Path,
    private val enabled: () -> Boolean,
    private val language: () -> Language,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * A missing file starts as an empty `InboxFile`.
     */
    private val store = JsonFileStore(file, InboxFile.serializer(), default = { InboxFile() })
    private val _sources = MutableStateFlow<List<InboxSource>>(emptyList())

    val state: StateFlow<InboxFile> get() = store.state
    val sources: StateFlow<List<InboxSource>> get() = _sources

    fun register(source: InboxSource) {
        // Registering an id already present replaces that source and moves it to the end.
        _sources.update { list -> list.filterNot { it.id == source.id } + source }
    }

    fun unregister(sourceId: String) {
        _sources.update { list -> list.filterNot { it.id == sourceId } }
    }

    /** Appends one item; no-op while the inbox is disabled. Returns the stored item, or null. */
    fun post(
        category: InboxCategory,
        title: UiText,
        body: UiText? = null,
        target: InboxTarget? = null,
        key: String? = null,
        once: Boolean = false,
    ): InboxItem? {
        if (!enabled()) return null
        // Texts are resolved once, at post time, so a later language change does not alter stored
        // items.
        val lang = language()
        val item = InboxItem(
            id = UUID.randomUUID().toString(),
            category = category,
            title = title.resolve(lang),
            detail = body?.resolve(lang),
            at = clock(),
            target = target,
            key = key,
        )
        // With `once` set, an item already holding the same key blocks the post and null is
        // returned; without a key, `once` has no effect.
        return store.modify { file ->
            if (once && key != null && file.items.any { it.key == key }) {
                file to null
            } else {
                // `clock()` is read again here, so this time can differ slightly from
                // `item.timeMs`.
                InboxFile(items = InboxRules.add(file.items, item, clock())) to item
            }
        }
    }

    /** True while an item with this key is in the store. */
    fun has(key: String): Boolean = store.value.items.any { it.key == key }

    /**
     * An unknown id leaves every item unchanged.
     */
    fun markRead(id: String): InboxFile =
        store.update { file ->
            file.copy(items = file.items.map { if (it.id == id) it.copy(read = true) else it })
        }

    /** Marks every item read and asks each registered source to do the same. */
    suspend fun markAllRead() {
        store.update { file -> file.copy(items = file.items.map { it.copy(read = true) }) }
        // Each source marks its own origin read; failures are ignored.
        _sources.value.forEach { runCatching { it.markAllRead() } }
    }

    fun remove(id: String): InboxFile =
        store.update { file -> file.copy(items = file.items.filterNot { it.id == id }) }

    fun clear(): InboxFile = store.update { InboxFile() }

    companion object {
        const val MAX_ITEMS = 200

        /**
         * 30 days is 2,592,000,000 ms, beyond `Int` range, hence the `Long` first factor.
         */
        const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
    }
}
