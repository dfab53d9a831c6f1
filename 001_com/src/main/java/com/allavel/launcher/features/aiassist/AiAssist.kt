package com.allavel.launcher.features.aiassist

import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modules.host.AiCompletion
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * The feature core of AI Assist: per-purpose consent, completions with
 * user-facing error mapping, and a translation cache. The engine, clock
 * and file-backed state are injected.
 *
 * Consent is remembered per purpose: once a purpose is settled with
 * remember-this-choice, it is not asked again.
 */
class AiAssist(
    private val chat: AiChat,
    private val consent: JsonFileStore<AiAssistConsent>,
    private val translations: JsonFileStore<TranslationCache>,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Has the user already waved `purpose` through with remember-this-choice? */
    fun hasConsent(purpose: AiPurpose): Boolean = purpose.id in consent.value.purposes

    /** The remember-this-choice tick was on: this purpose is settled from now on. */
    fun rememberConsent(purpose: AiPurpose) {
        consent.update { it.copy(purposes = it.purposes + purpose.id) }
    }

    /**
     * One completion. Engine refusals arrive as [HostError]; they are mapped
     * to user-facing text and rethrown as [AiAssistException].
     */
    suspend fun complete(body: JsonObject): AiCompletion =
        try {
            chat.complete(body)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before any mapping, so a cancelled caller stays cancelled
            // and is never reported to the user as an engine failure.
            throw e
        } catch (e: HostError) {
            throw AiAssistException(errorText(e), e.code)
        }

    /** A fresh cached translation (inside [TRANSLATION_TTL_MS]), or null. */
    fun cachedTranslation(key: String): String? {
        val entry = translations.value.entries[key] ?: return null
        val age = clock() - entry.at
        // Only ages from 0 up to just under the TTL count as fresh. A negative age, where the
        // clock reads earlier than the stored time, is treated as stale.
        return entry.text.takeIf { age in 0 until TRANSLATION_TTL_MS }
    }

    /** Remembers a translation. Expired entries and overflow beyond
     *  [MAX_CACHED_TRANSLATIONS] (oldest first) are pruned in passing. */
    fun storeTranslation(
        key: String,
        text: String,
    ) {
        // One timestamp serves both the new entry and the expiry filter, so the new entry (age 0)
        // always survives. A repeated key replaces the older entry.
        val now = clock()
        translations.update { cache ->
            cache.entries
                .plus(key to CachedTranslation(text = text, at = now))
                .filterValues { now - it.at in 0 until TRANSLATION_TTL_MS }
                .entries
                .sortedByDescending { it.value.at }
                .take(MAX_CACHED_TRANSLATIONS)
                .associate { (k, v) -> k to v }
                .let(::TranslationCache)
        }
    }

    private fun errorText(e: HostError): UiText =
        when (e.code) {
            "not_signed_in" -> UiText.of(AiAssistStrings.notSignedIn)
            "quota_exceeded" ->
                UiText.of(AiAssistStrings.quotaExceeded) +
                    UiText.Raw((e.message ?: "").substringAfter(": ", "").takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")
            "rate_limited" -> UiText.of(AiAssistStrings.rateLimited)
            "too_large" -> UiText.of(AiAssistStrings.tooLarge)
            "timeout" -> UiText.of(AiAssistStrings.timeout)
            "network_error" -> UiText.of(AiAssistStrings.unavailable, e.message.orEmpty())
            else -> UiText.of(AiAssistStrings.failed, e.message.orEmpty())
        }

    companion object {
        /** Translations stay fresh for a day. */
        const val TRANSLATION_TTL_MS: Long = 24L * 60 * 60 * 1000

        /** The cache stays bounded: newest entries win. */
        const val MAX_CACHED_TRANSLATIONS: Int = 300
    }
}
