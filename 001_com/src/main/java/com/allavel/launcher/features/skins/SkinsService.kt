package com.allavel.launcher.features.skins

import com.allavel.launcher.core.Notifier
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Application service for the Skins area: drives Minecraft Services through
 * [SkinsApi] and the user's local [SkinLibrary], and publishes the result as
 * state for the views.  One instance serves every account; the state always
 * belongs to a single selected one.
 *
 * ### Threading
 *
 * Views observe [state]; the service mutates it from coroutine
 * dispatchers (IO/Default).  `StateFlow.update` performs atomic
 * compare-and-set, so concurrent writers compose without a lock.
 */
class SkinsService(
    internal val api: SkinsApi,
    private val accounts: SkinAccounts,
    val library: SkinLibrary,
    private val scope: CoroutineScope,
    internal val notifier: Notifier,
    /**
     * Resolves a candidate from a pasted skin input. `null` leaves such
     * inputs unresolvable: the lookup then fails with a user-facing error.
     */
    private val fetcher: SkinFetcher? = null,
    /** Raw bytes of a skin texture by URL, for the previews and "save
     * current look"; null when the texture is unavailable. */
    private val fetchTexture: suspend (String) -> ByteArray?,
) {
    private val log: Logger = LoggerFactory.getLogger(SkinsService::class.java)

    private val _state = MutableStateFlow(SkinsState())

    /** The state of the skins area; never null, initial when nothing is loaded. */
    val state: StateFlow<SkinsState> = _state.asStateFlow()

    /** Decoded skin pixels by URL, so gallery cards and the preview pay
     * the texture fetch and decode once per skin, not once per render. */
    private val textures = ConcurrentHashMap<String, SkinPixels>()

    // --- Skin lookup / preview ------------------------------------------------

    private val _sources = MutableStateFlow(SkinSourceState())

    /** The skin-input candidate and its preview, published for the canvas. */
    val sources: StateFlow<SkinSourceState> = _sources.asStateFlow()

    /** The in-flight source fetch, replaced and cancelled on each new one. */
    private var fetchJob: Job? = null

    /**
     * Bumped to focus the lookup.  An Int token, not a flag: two requests
     * are two distinct focus events.
     */
    val focusLookup = MutableStateFlow(0)

    // --- Account authentication -----------------------------------------------

    /**
     * Runs [block] with the account's token; a 401 refreshes the token and
     * retries once with a fresh one. Any other error — including a 401 after
     * the retry — propagates.
     */
    suspend fun <T> authorized(accountId: String, block: suspend (token: String) -> T): T =
        try {
            block(accounts.token(accountId))
        } catch (e: SkinsException) {
            // Only a 401 gets the refresh; other kinds, and a 401 from the second call below,
            // propagate.
            if (e.kind != SkinsException.Kind.UNAUTHORIZED) {
                throw e
            }
            log.info("Minecraft Services rejected the token of {} (401); refreshing once", accountId)
            // A failing refresh propagates as is, with no second call of the block.
            accounts.refresh(accountId)
            block(accounts.token(accountId))
        }

    /**
     * Loads the account's skin profile; switching to another account starts
     * from a fresh state. No-op while THIS account is busy; a different
     * account always wins.
     */
    fun load(accountId: String) {
        // Only a busy state of the same account makes this a no-op; any other account reloads at
        // once.
        if (_state.value.busy != null && _state.value.accountId == accountId) {
            return
        }
        _state.update {
            // Keeping the same account keeps its profile on screen while reloading; another
            // account starts from an empty state so the previous account's profile never shows
            // under its id.
            if (it.accountId == accountId) {
                it.copy(busy = SkinAction.LOADING, error = null)
            } else {
                SkinsState(accountId = accountId, busy = SkinAction.LOADING)
            }
        }
        scope.launch {
            try {
                publish(accountId, authorized(accountId) { api.profile(it) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("Loading the skin profile failed: {}", e.toString())
                // Stored only while this account is still selected; after a switch the error is
                // dropped so it never shows under another account.
                _state.update { if (it.accountId == accountId) it.copy(error = e.toUiText()) else it }
            } finally {
                _state.update {
                    // Clears busy only while this account is still selected and still LOADING; a
                    // change that took over the flag keeps it until its own finally.
                    if (it.accountId == accountId && it.busy == SkinAction.LOADING) it.copy(busy = null) else it
                }
            }
        }
    }

    /**
     * Uploads a skin file chosen in the chooser. The file is validated as a
     * PNG skin before the request leaves (fail closed).
     *
     * @return the job (`join()`-able), or null when already busy.
     */
    fun uploadFile(accountId: String, path: Path, variant: SkinVariant): Job? =
        change(accountId, SkinAction.UPLOADING, SkinsStrings.skinChanged) {
            // The file is read and validated before the token is requested, so a rejected file
            // never leads to a request.
            val png = withContext(Dispatchers.IO) { readSkinFile(path) }
            authorized(accountId) { api.uploadSkin(it, variant, png) }
        }

    /** Applies a saved skin from the library; its PNG is re-validated at use. */
    fun applySaved(accountId: String, entry: SavedSkin): Job? =
        change(accountId, SkinAction.UPLOADING, SkinsStrings.skinChanged) {
            val png = withContext(Dispatchers.IO) {
                try {
                    library.read(entry)
                } catch (e: IOException) {
                    // Read errors become InvalidSkinException, the same error the file upload
                    // raises for a rejected file.
                    throw InvalidSkinException(
                        UiText.of(SkinsStrings.readFailed, e.message ?: entry.file),
                    )
                }
            }
            authorized(accountId) { api.uploadSkin(it, entry.variant, png) }
        }

    /**
     * Lets an http(s) URL to a PNG update the skin without the player
     * downloading anything. The URL shape is checked before a request ever
     * leaves (fail closed).
     */
    fun setFromUrl(accountId: String, url: String, variant: SkinVariant): Job? =
        change(accountId, SkinAction.UPLOADING, SkinsStrings.skinChanged) {
            // The URL is checked before authorized runs, so a rejected URL never fetches or
            // refreshes a token.
            val checked = validSkinUrl(url)
                ?: throw InvalidSkinException(UiText.of(SkinsStrings.invalidUrl))
            authorized(accountId) { api.setSkinFromUrl(it, variant, checked) }
        }

    /** Resets the active skin to the default one. */
    fun resetSkin(accountId: String): Job? =
        change(accountId, SkinAction.RESETTING, SkinsStrings.skinReset) {
            authorized(accountId) { api.resetSkin(it) }
        }

    /** Equips one of the capes owned by the account. */
    fun equipCape(accountId: String, capeId: String): Job? =
        change(accountId, SkinAction.CAPE, SkinsStrings.capeEquipped) {
            authorized(accountId) { api.equipCape(it, capeId) }
        }

    /** Hides the active cape. */
    fun hideCape(accountId: String): Job? =
        change(accountId, SkinAction.CAPE, SkinsStrings.capeHidden) {
            authorized(accountId) { api.hideCape(it) }
        }

    // --- The user's skin library (local) -----------------------------------

    /**
     * Saves the account's currently worn skin — downloaded from its texture
     * URL — into the library under [name]. Without a current skin or its
     * texture nothing changes and the failure is reported through the
     * [Notifier].
     */
    fun saveCurrent(name: String) {
        libraryAction {
            // Reads the profile when the job runs, not when saveCurrent was called.
            val active = _state.value.profile?.activeSkin
                ?: throw UserFacingException(UiText.of(SkinsStrings.noCurrentSkin))
            val bytes = fetchTexture(active.url)
                ?: throw UserFacingException(UiText.of(SkinsStrings.textureUnavailable))
            withContext(Dispatchers.IO) { library.add(name, active.skinVariant, SkinPng.validate(bytes)) }
        }
    }

    /** Adds a PNG from disk to the library. */
    fun addFile(path: Path, name: String, variant: SkinVariant) {
        libraryAction {
            withContext(Dispatchers.IO) {
                val bytes = try {
                    Files.readAllBytes(path)
                } catch (e: IOException) {
                    throw InvalidSkinException(
                        UiText.of(SkinsStrings.readFailed, e.message ?: path.fileName.toString()),
                    )
                }
                library.add(name, variant, SkinPng.validate(bytes))
            }
        }
    }

    /** Removes a library entry and its file. */
    fun deleteSaved(entry: SavedSkin) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { library.delete(entry.id) }
                // The notice follows only a removal that succeeded; a failure is reported instead.
                notifier.info(UiText.of(SkinsStrings.deletedFromLibrary, entry.name))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notifier.error(e.toUiText())
            }
        }
    }

    // --- Skin lookup / preview ----------------------------------------------

    /**
     * Looks up the skin-input text: classifies it FIRST, failing closed — a
     * refused input is reported without a request leaving — and only then
     * previews it. Without a fetcher, or when it resolves nothing, the lookup
     * fails with a user-facing error.
     */
    fun lookup(input: String) {
        when (val source = SkinSources.parse(input)) {
            is SkinSource.Refused ->
                _sources.update { it.copy(loading = false, error = UiText.of(source.reason)) }
            else -> preview {
                fetcher?.fetch(source) ?: throw UserFacingException(UiText.of(SkinsStrings.lookupUnavailable))
            }
        }
    }

    /** Previews PNG bytes under [name]. */
    fun previewBytes(bytes: ByteArray, name: String, origin: CandidateOrigin) {
        preview {
            try {
                // A rejected PNG is reported with the INVALID outcome instead of the generic error
                // path.
                SkinPng.validate(bytes).let { SkinCandidate(name, origin, it, SkinPng.guessVariant(it)) }
            } catch (e: InvalidSkinException) {
                throw CandidateException(SkinSources.PreviewOutcome.INVALID, e.uiText)
            }
        }
    }

    /** Previews a PNG chosen from disk (the PNG importer — no network). */
    fun previewFile(path: Path, origin: CandidateOrigin = CandidateOrigin.FILE) {
        preview {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // The size is checked before reading for the same reason; the message shows
                    // the limit in whole KiB (integer division).
                    if (Files.size(path) > SkinPng.MAX_BYTES) throw CandidateException(
                        SkinSources.PreviewOutcome.OVERSIZED,
                        UiText.of(SkinsStrings.invalidTooLarge, SkinPng.MAX_BYTES / 1024),
                    )
                    Files.readAllBytes(path)
                }
                SkinPng.validate(bytes).let { SkinCandidate(path.fileName.toString(), origin, it, SkinPng.guessVariant(it)) }
            } catch (e: InvalidSkinException) {
                throw CandidateException(SkinSources.PreviewOutcome.INVALID, e.uiText)
            } catch (e: IOException) {
                throw CandidateException(
                    SkinSources.PreviewOutcome.INVALID,
                    UiText.of(SkinsStrings.readFailed, e.message ?: path.fileName.toString()),
                )
            }
        }
    }

    /** Previews a saved skin from the library. */
    fun previewSaved(entry: SavedSkin) {
        preview {
            // A PNG rejected here is not mapped to a CandidateException, so it goes through the
            // generic catch in preview: logged, then shown through toUiText.
            val png = withContext(Dispatchers.IO) { library.read(entry) }
            SkinCandidate(entry.name, CandidateOrigin.LIBRARY, png, entry.variant)
        }
    }

    /** Shows [text] as the preview's error. */
    fun previewError(text: UiText) {
        // The current candidate is kept; only the loading flag and the error change.
        _sources.update { it.copy(loading = false, error = text) }
    }

    /** Discards the current candidate and cancels an in-flight fetch. */
    fun clearPreview() {
        fetchJob?.cancel()
        // Resets the error and loading flag along with the candidate.
        _sources.value = SkinSourceState()
    }

    /** Saves the current candidate under [name]. */
    fun saveCandidate(name: String, variant: SkinVariant) {
        // Without a candidate nothing happens and nothing is reported.
        val candidate = _sources.value.candidate ?: return
        libraryAction {
            withContext(Dispatchers.IO) { library.add(name, variant, candidate.png) }
        }
    }

    /**
     * Applies the current candidate to the account. A saved entry is
     * re-validated at use, library and worn skins go by URL, other candidates
     * upload their own PNG bytes, exactly as a chosen image would.
     */
    fun applyCandidate(accountId: String, variant: SkinVariant): Job? {
        // Without a candidate nothing starts; null is returned, as for a busy skip.
        val candidate = _sources.value.candidate ?: return null
        return change(accountId, SkinAction.UPLOADING, SkinsStrings.skinChanged) {
            // Every origin uploads the candidate's own validated PNG, with the caller's variant.
            authorized(accountId) { applyCandidateUpload(it, variant, candidate) }
        }
    }

    /** Load a preview candidate, failing the pending state with a friendly reason. */
    internal suspend fun applyPreview(load: suspend () -> SkinCandidate) {
        try {
            _sources.value = SkinSourceState(candidate = load())
        } catch (e: CancellationException) {
            // Rethrown before the general catch, because CancellationException is an Exception and
            // must not become a preview error.
            throw e
        } catch (e: Exception) {
            log.info("Skin preview failed: {}", e.toString())
            _sources.update { it.copy(loading = false, error = e.toUiText()) }
        }
    }

    private fun preview(load: suspend () -> SkinCandidate) {
        // The previous lookup is cancelled first so that a slower, older fetch is not left to
        // replace the newer candidate.
        fetchJob?.cancel()
        _sources.update { it.copy(loading = true, error = null) }
        fetchJob = scope.launch {
            try {
                // The candidate changes only on success; both error paths below keep the previous
                // candidate and only set the error.
                _sources.update { it.copy(loading = false, candidate = load(), error = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: CandidateException) {
                _sources.update { it.copy(loading = false, error = e.text) }
            } catch (e: Exception) {
                log.warn("Skin lookup failed: {}", e.toString())
                _sources.update { it.copy(loading = false, error = e.toUiText()) }
            }
        }
    }

    /** Decoded pixels of the skin texture at [url], cached per URL; null when
     * the texture can't be fetched or decoded. */
    suspend fun texture(url: String): SkinPixels? {
        // Check and store are not atomic: two concurrent calls may both fetch the same URL, and
        // the later store wins. Failed fetches or decodes are not cached, so the next call tries
        // again.
        textures[url]?.let { return it }
        val bytes = fetchTexture(url) ?: return null
        val pixels = withContext(Dispatchers.Default) { SkinPng.decode(bytes) } ?: return null
        textures[url] = pixels
        return pixels
    }

    /**
     * Runs a library action; any failure — bad PNG, unwritable disk — is
     * shown as a popup through the [Notifier], like every failed skin action.
     * No busy flag: adding to the library must not gray out the area's
     * buttons.
     */
    private fun libraryAction(block: suspend () -> SavedSkin) {
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notifier.error(e.toUiText())
            }
        }
    }

    /**
     * Runs one change: skipped when another change is in flight (a second tap
     * must not double-apply), [done] hits the notification area on success,
     * any failure is reported through the [Notifier].
     *
     * @return the job, or null when the call was skipped as busy.
     */
    private fun change(
        accountId: String,
        action: SkinAction,
        done: Tr,
        block: suspend () -> SkinProfile,
    ): Job? {
        var started = false
        _state.update {
            // A pending LOADING never blocks a change: the change takes over the busy flag, and
            // load's finally then leaves it alone because it only clears LOADING.
            if (it.busy == null || it.busy == SkinAction.LOADING) {
                started = true
                it.copy(busy = action)
            } else {
                it
            }
        }
        if (!started) {
            return null
        }
        return scope.launch {
            try {
                publish(accountId, block())
                // Notified only after publish, so the success message never comes before the new
                // state.
                notifier.info(UiText.of(done))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("Skin change ({}) failed: {}", action, e.toString())
                notifier.error(e.toUiText())
            } finally {
                // Clears only this action's flag, so a later account switch that set LOADING is
                // not cancelled.
                _state.update { if (it.busy == action) it.copy(busy = null) else it }
            }
        }
    }

    private fun publish(accountId: String, profile: SkinProfile) {
        _state.update {
            // A null account id is the initial state, so the first result adopts its account; a
            // result for an account other than the selected one is dropped from the state.
            if (it.accountId == accountId || it.accountId == null) {
                it.copy(accountId = accountId, profile = profile, error = null)
            } else {
                it
            }
        }
        // Tell the accounts about the new active skin.
        val active = profile.activeSkin
        // Runs even when the state was not updated, so the accounts always hear about the new skin
        // of the account the request was for.
        accounts.skinChanged(accountId, active?.url, active?.variant)
    }

    companion object {
        /** The host Minecraft Services serves skin textures from. */
        const val TEXTURE_HOST = "textures.minecraft.net"

        /** Reads a chosen file up to 512 KiB; rejections are user-facing. */
        fun readSkinFile(path: Path): ValidSkinPng {
            if (!Files.isRegularFile(path)) {
                throw InvalidSkinException(UiText.of(SkinsStrings.invalidEmpty))
            }
            // 524288 bytes is 512 KiB; the size is checked before the read so an oversized file is
            // never loaded into memory.
            if (Files.size(path) > 524288L) {
                throw InvalidSkinException(UiText.of(SkinsStrings.invalidTooLarge, 512))
            }
            return SkinPng.validate(Files.readAllBytes(path))
        }

        /** Keeps only http(s) skin URLs, trimmed — same shape check the set-from-URL action uses. */
        fun validSkinUrl(url: String): String? {
            val checked = url.trim()
            val uri = runCatching { URI(checked) }.getOrNull()
            val scheme = uri?.scheme?.lowercase(Locale.ROOT)
            val valid = (scheme == "http" || scheme == "https") &&
                !uri?.host.isNullOrBlank() && checked.length <= 2048
            return checked.takeIf { valid }
        }

        /** Maps a skin URL to an `https://textures.minecraft.net/...` URL usable for
         * decoding, or null when it points anywhere else (so markup can't fetch an
         * arbitrary host to load in a skin cutout). */
        fun textureUrl(url: String): String? {
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            return "https://$TEXTURE_HOST${uri.rawPath}".takeIf {
                uri.host == TEXTURE_HOST && (scheme == "http" || scheme == "https")
            }
        }
    }
}
