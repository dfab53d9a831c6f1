package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.launch.LaunchSession
import com.allavel.launcher.game.launch.LaunchSessionProvider
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** A stored Minecraft token is re-minted once it expires within this window (10 minutes). */
private const val REFRESH_SKEW_MS = 600_000L

/** Pause between background refresh passes (30 minutes). */
private const val AUTO_REFRESH_INTERVAL_MS = 1_800_000L

/**
 * Per-account Microsoft auth storage and lifecycle. The OAuth **refresh token is the root secret**
 * (stored in [SecretStore] under `msa.{uuid}.refresh`); the Minecraft access token is
 * re-minted from it when expired. Everything is refreshed under a per-account mutex so concurrent
 * launches never race two token mints.
 *
 * Sign-in uses either the device-code flow ([signIn]) or the SISU browser flow ([signInWithBrowser]);
 * each account remembers its [MsaFlow] so it is refreshed the same way.
 */
class MicrosoftAccountManager(
    private val client: MicrosoftAuthClient,
    private val secrets: SecretStore,
    accountsFile: Path,
    private val sisu: XboxSisuClient = XboxSisuClient(client.http, deviceKeyProvider(secrets)),
) : LaunchSessionProvider {
    private val log = LoggerFactory.getLogger(javaClass)

    private val store = JsonFileStore(accountsFile, AccountsFile.serializer()) { AccountsFile() }
    val state: StateFlow<AccountsFile> = store.state
    private val refreshLocks = ConcurrentHashMap<String, Mutex>()
    private var refreshJob: Job? = null

    /**
     * This falls back to the first account when activeMicrosoftId is null or points at a removed
     * account, and is null when there are none.
     */
    val active: MicrosoftAccount?
        get() = store.value.let { it.microsoft.find { a -> a.id == it.activeMicrosoftId } ?: it.microsoft.firstOrNull() }

    /** Update the accounts file atomically under the [JsonFileStore]'s internal lock. */
    private fun mutate(transform: (AccountsFile) -> AccountsFile) = store.update(transform)

    // ---------------------------------------------------------------- device-code sign-in

    /** Whether the client is configured with an approved Azure app. */
    val usesApprovedApp: Boolean get() = client.app is MsaApp.Approved

    /**
     * Sign in via the SISU (browser) flow. The caller runs the full-screen WebView: it is handed the
     * authorize URL and must return the redirect URL the browser landed on (or throw if the user
     * cancels). [onVerifying] fires while we exchange the code and build the session. Stores
     * credentials and makes the new account active.
     */
    suspend fun signInWithBrowser(
        onVerifying: () -> Unit = {},
        showLoginPage: suspend (authorizeUrl: String) -> String,
    ): MicrosoftAccount {
        val login = sisu.begin()
        val finalUrl = showLoginPage(login.authorizeUrl)
        val code = MsaRedirect.code(finalUrl, login.state)
        onVerifying()
        val msa = client.exchangeSisuCode(code, login.verifier)
        val userToken = sisu.authorize(msa.accessToken, login.sessionId)
        val xsts = sisu.minecraftXsts(userToken)
        // A null existingRefresh marks this as a fresh sign-in, which makes the account active and
        // may re-add one the user removed.
        return completeSignIn(xsts = xsts, msa = msa, existingRefresh = null, flow = MsaFlow.SISU)
    }

    /**
     * Sign in via the **device-code** flow: prompts for the code via [onCode], then completes the
     * full chain to a launch-ready account. Stores credentials and makes the new account active.
     */
    suspend fun signIn(onCode: (DeviceCode) -> Unit): MicrosoftAccount {
        val app = client.app
        val deviceCode = client.requestDeviceCode(app)
        onCode(deviceCode)
        val msa = client.awaitDeviceCodeTokens(deviceCode, app)
        val xbl = client.authenticateXboxLive(msa.accessToken, app)
        val xsts = client.authorizeXsts(xbl)
        // The recorded flow decides which client and chain refreshAccount uses later, so it must
        // match the app that issued the refresh token.
        val flow = if (app is MsaApp.Approved) MsaFlow.AZURE_DEVICE_CODE else MsaFlow.LIVE_DEVICE_CODE
        return completeSignIn(xsts = xsts, msa = msa, existingRefresh = null, flow = flow)
    }

    /** Common tail of both sign-in paths: Java login → profile → store creds → save metadata → active. */
    private suspend fun completeSignIn(
        xsts: XboxToken,
        msa: MsaTokens,
        existingRefresh: String?,
        flow: MsaFlow,
    ): MicrosoftAccount {
        val mc = client.loginWithXbox(xsts)
        // Entitlement is advisory: Game Pass accounts can show no store item while the profile exists.
        val owned = client.ownsMinecraft(mc.accessToken)
        // A missing profile is reported as "not owned" only when entitlement is also absent.
        val profile = client.profile(mc.accessToken)
            ?: throw UserFacingException(
                UiText.of(if (owned) MsaStrings.noProfile else MsaStrings.notOwned),
            )
        if (!owned) {
            log.info("Profile {} has no store entitlement listed (Game Pass); allowing because a Java profile exists", profile.name)
        }

        // A refresh response may carry no new refresh token; the one just used is kept. A fresh
        // sign-in passes null, so it fails here if Microsoft returned none.
        val refresh = msa.refreshToken ?: existingRefresh
            ?: throw UserFacingException(UiText.of(MsaStrings.sessionExpired))
        // Credentials are written before the metadata update, so a refresh that loses the race
        // with remove() must delete them again.
        secrets.put(refreshKey(profile.id), refresh)
        secrets.put(
            tokenKey(profile.id),
            launcherJson.encodeToString(StoredMinecraftToken(mc.accessToken, mc.expiresAtMs)),
        )

        val now = System.currentTimeMillis()
        val skin = profile.activeSkin
        // These results are carried out of the transform, and the exception is thrown only after
        // the update has returned the file unchanged.
        var removedMeanwhile = false
        var added: MicrosoftAccount? = null
        mutate { file ->
            val existing = file.microsoft.find { it.id == profile.id }
            // A background refresh completing after the user removed this account would otherwise
            // resurrect it (and re-select it). A fresh sign-in is allowed to re-add one the user removed.
            if (existingRefresh != null && existing == null) {
                removedMeanwhile = true
                file
            } else {
                // addedAt survives re-sign-in and refresh; only the validation and verification
                // times move to now.
                val account = MicrosoftAccount(
                    id = profile.id,
                    name = profile.name,
                    skinUrl = skin?.url,
                    skinVariant = skin?.variant,
                    addedAt = existing?.addedAt ?: now,
                    lastValidatedAt = now,
                    flow = flow,
                    verifiedAt = now,
                )
                added = account
                // A fresh sign-in always selects this account. A refresh keeps the current
                // selection and selects this account only when none is set.
                file.copy(
                    microsoft = if (existing != null) {
                        file.microsoft.map { if (it.id == profile.id) account else it }
                    } else {
                        file.microsoft + account
                    },
                    activeMicrosoftId = if (existingRefresh == null) profile.id else file.activeMicrosoftId ?: profile.id,
                )
            }
        }
        // This happens only on the refresh path, since removedMeanwhile is set only when
        // existingRefresh is non-null.
        if (removedMeanwhile) {
            // The account was removed while we were minting its new tokens: discard the ones we just
            // stored so they can't linger as orphaned secrets, and surface it as an expired session.
            secrets.delete(refreshKey(profile.id))
            secrets.delete(tokenKey(profile.id))
            log.info("Microsoft account {} was removed during its refresh; not added back", profile.id)
            throw UserFacingException(UiText.of(MsaStrings.sessionExpired))
        }
        log.info("Microsoft account {} ({}) signed in ({})", profile.name, profile.id, flow)
        return added!!
    }

    // ---------------------------------------------------------------- session for launch

    /** Return a launchable session for [accountId], refreshing tokens if needed. */
    override suspend fun sessionFor(accountId: String): LaunchSession {
        val token = validMinecraftToken(accountId)
        // The account is looked up after the token, so an account removed during its refresh still
        // fails here.
        val account = store.value.microsoft.find { it.id == accountId }
            ?: throw UserFacingException(UiText.of(MsaStrings.sessionExpired))
        return LaunchSession(account.name, account.id, token, "msa")
    }

    /** Whether this account has been verified once and may launch without Mojang/Microsoft. */
    override fun canPlayOffline(accountId: String): Boolean = store.value.microsoft
        .any { it.id == accountId && it.verifiedAt != null }

    /** Build an offline session for a previously verified Microsoft account. */
    override fun offlineSessionFor(accountId: String): LaunchSession {
        val account = store.value.microsoft.find { it.id == accountId && it.verifiedAt != null }
            ?: throw UserFacingException(UiText.of(MsaStrings.offlineUnavailable))
        // Offline sessions carry the fixed access token "0"; only accounts with a verifiedAt
        // qualify.
        return LaunchSession(account.name, account.id, accessToken = "0", userType = "msa")
    }

    /**
     * The Minecraft access token for [accountId], re-minted when it is expired or inside the skew
     * window. Falls back to the stored token only if it is still valid; otherwise refresh from cold
     * store, persist the fresh token, then read it back so callers never treat a missing token as success.
     */
    private suspend fun validMinecraftToken(accountId: String): String {
        // There is one Mutex per account id, shared by sessionFor, refreshNow and the background
        // loop. Mutex is not reentrant, so nothing under this lock may call back into
        // validMinecraftToken or refreshNow.
        val lock = refreshLocks.computeIfAbsent(accountId) { Mutex() }
        return lock.withLock {
            // A stored value that fails to decode counts as missing, so a corrupt entry forces a
            // refresh instead of failing the launch.
            val stored = secrets.get(tokenKey(accountId))
                ?.let { runCatching { launcherJson.decodeFromString<StoredMinecraftToken>(it) }.getOrNull() }
            // The difference goes negative once the token has expired. With REFRESH_SKEW_MS at
            // 600,000, a token due in 9 minutes (540,000 ms) is re-minted, while one due in 11
            // minutes (660,000 ms) is reused.
            if (stored != null && stored.expiresAt - System.currentTimeMillis() > REFRESH_SKEW_MS) {
                return@withLock stored.token
            }
            refreshAccount(accountId) // persists credentials on success; throws if re-auth is needed
            val refreshed = secrets.get(tokenKey(accountId))
            refreshed?.let {
                launcherJson.decodeFromString<StoredMinecraftToken>(it).token
            } ?: throw UserFacingException(UiText.of(MsaStrings.sessionExpired))
        }
    }

    /** Re-mint all Minecraft credentials from the stored refresh token. Caller holds the lock. */
    suspend fun refreshAccount(accountId: String) {
        val refresh = secrets.get(refreshKey(accountId))
            ?: throw UserFacingException(UiText.of(MsaStrings.sessionExpired))
        val account = store.value.microsoft.find { it.id == accountId }
        // Adopt the flow the account signed in with; older records without one fall back to the
        // Azure device-code flow.
        val flow = account?.flow ?: MsaFlow.AZURE_DEVICE_CODE
        when (flow) {
            // SISU accounts refresh with the official launcher identity and desktop redirect.
            MsaFlow.SISU -> {
                val msa = client.refresh(refresh, MsaApp.OfficialLauncher, "https://login.live.com/oauth20_desktop.srf")
                // A refresh has no browser login, so no SISU session id is passed.
                val xsts = sisu.authorize(msa.accessToken, sessionId = null).let { sisu.minecraftXsts(it) }
                completeSignIn(xsts, msa, refresh, flow)
            }
            MsaFlow.LIVE_DEVICE_CODE -> {
                val msa = client.refresh(refresh, MsaApp.OfficialLauncher)
                val xbl = client.authenticateXboxLive(msa.accessToken, MsaApp.OfficialLauncher)
                val xsts = client.authorizeXsts(xbl)
                completeSignIn(xsts, msa, refresh, flow)
            }
            MsaFlow.AZURE_DEVICE_CODE -> {
                // An Azure device-code account can only be refreshed while the client is still
                // configured with an approved app. Otherwise the user is told the session expired
                // and must sign in again.
                val app = client.app as? MsaApp.Approved ?: throw UserFacingException(UiText.of(MsaStrings.sessionExpired))
                val msa = client.refresh(refresh, app)
                val xbl = client.authenticateXboxLive(msa.accessToken, app)
                val xsts = client.authorizeXsts(xbl)
                completeSignIn(xsts, msa, refresh, flow)
            }
        }
    }

    /**
     * Force one account through the correct OAuth refresh/minting chain and wait for the account
     * manager to persist its replacement Minecraft token. Unlike [validMinecraftToken], this bypasses
     * the cache.
     */
    suspend fun refreshNow(accountId: String) {
        val lock = refreshLocks.computeIfAbsent(accountId) { Mutex() }
        // refreshAccount takes no lock itself, so it is wrapped here to keep a forced refresh from
        // racing a launch-time refresh of the same account.
        lock.withLock { refreshAccount(accountId) }
    }

    /** Update a cosmetic (skin) snapshot after a fresh profile fetch. */
    fun updateSkin(accountId: String, skinUrl: String?, skinVariant: String?) {
        mutate { f -> f.copy(microsoft = f.microsoft.map { if (it.id == accountId) it.copy(skinUrl = skinUrl, skinVariant = skinVariant) else it }) }
    }

    /** Select a Microsoft account; this also clears the offline selection. */
    fun setActive(accountId: String) = mutate { it.copy(activeMicrosoftId = accountId, activeOfflineId = null) }

    // ---------------------------------------------------------------- offline accounts

    /** Whether creating/using an offline account is currently allowed ([OfflineAccounts.canUse]). */
    val canUseOffline: Boolean get() = OfflineAccounts.canUse(store.value)

    /** The currently-selected offline account, or null. */
    val activeOffline: OfflineAccount? get() = store.value.activeOffline

    /**
     * Create an offline account from a username, select it as active, and return it. The username is
     * trimmed; the refusal check lives in [OfflineAccounts.refusal]. The deterministic offline UUID
     * is [OfflineAccounts.uuidFor].
     */
    fun addOffline(name: String): OfflineAccount {
        val trimmed = name.trim()
        var refusal: Tr? = null
        var added: OfflineAccount? = null
        mutate { f ->
            refusal = OfflineAccounts.refusal(f, trimmed)
            if (refusal != null) f else {
                // uuidFor is deterministic, so re-adding the same trimmed name gives the same id.
                // The filterNot below replaces that entry instead of duplicating it.
                val account = OfflineAccount(OfflineAccounts.uuidFor(trimmed), trimmed, System.currentTimeMillis())
                added = account
                f.copy(
                    offline = f.offline.filterNot { it.id == account.id } + account,
                    activeOfflineId = account.id,
                )
            }
        }
        // The refusal is thrown only after mutate, which has left the file unchanged in that case.
        refusal?.let { throw UserFacingException(UiText.of(it)) }
        log.info("Offline account {} added", trimmed)
        return added!!
    }

    /** Switch the selected offline account (a no-op for an unknown id). */
    fun setActiveOffline(id: String) = mutate { f -> if (f.offline.any { it.id == id }) f.copy(activeOfflineId = id) else f }

    /**
     * Choose the account that Play uses: the selected offline account if there is one, otherwise
     * the active Microsoft account.
     */
    fun selectedLaunchAccount(): LaunchAccount? {
        val files = store.value
        // A selected offline account always wins over the active Microsoft account.
        files.activeOffline?.let { return LaunchAccount.Offline(it.id) }
        return active?.let { LaunchAccount.Microsoft(it.id) }
    }

    /**
     * The launch-side offline session provider — fails when the account is unknown or offline use
     * is not currently allowed.
     */
    override fun offlineAccountSession(accountId: String): LaunchSession {
        val f = store.value
        val account = f.offline.find { it.id == accountId }
            ?: throw UserFacingException(UiText.of(OfflineAccountStrings.needsOwnerLong))
        if (!OfflineAccounts.canUse(f)) {
            throw UserFacingException(UiText.of(OfflineAccountStrings.cannotLaunch, account.name))
        }
        // Offline: accessToken is "0"; the UUID is the offline UUID.
        return LaunchSession(account.name, account.id, accessToken = "0", userType = "legacy")
    }

    /** Remove an offline account, clearing the selection if it was selected. */
    fun removeOffline(id: String) = mutate { f ->
        f.copy(
            offline = f.offline.filterNot { it.id == id },
            activeOfflineId = f.activeOfflineId.takeIf { it != id },
        )
    }

    fun remove(accountId: String) {
        // Credentials are deleted before the metadata so that a concurrent sessionFor cannot keep
        // using them.
        secrets.delete(refreshKey(accountId))
        secrets.delete(tokenKey(accountId))
        // When the removed account was active, the first remaining one becomes active, or none if
        // the list is now empty.
        mutate { f ->
            val microsoft = f.microsoft.filterNot { it.id == accountId }
            f.copy(
                microsoft = microsoft,
                activeMicrosoftId = f.activeMicrosoftId.takeIf { it != accountId } ?: microsoft.firstOrNull()?.id,
            )
        }
        // Mop up credentials if a refresh completed after the first delete but before this update.
        secrets.delete(refreshKey(accountId))
        secrets.delete(tokenKey(accountId))
    }

    /** Start the background refresh loop (re-validates every account periodically). */
    fun startAutoRefresh(scope: CoroutineScope) {
        // A second call is a no-op. refreshJob is never cleared, so the loop cannot be restarted
        // on this instance.
        if (refreshJob != null) return
        refreshJob = scope.launch {
            while (isActive) {
                // Each pass walks the account list as it was when the pass began. An account
                // removed mid-pass fails in completeSignIn and is only logged.
                for (account in store.value.microsoft) {
                    // A failure for one account is logged and does not stop the pass or the loop.
                    runCatching { validMinecraftToken(account.id) }
                        .onFailure { log.warn("Background refresh failed for {}: {}", account.name, it.message) }
                }
                // The pause runs after the pass, so the first pass starts immediately.
                delay(AUTO_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * Refresh tokens and Minecraft tokens live under separate keys per account id. remove()
     * deletes both.
     */
    private fun refreshKey(id: String) = "msa.$id.refresh"

    companion object {
        /** Lazily loads (or creates) the Xbox device key from [secrets] on first use. */
        fun deviceKeyProvider(secrets: SecretStore): () -> XboxDeviceKey {
            // The key is loaded the first time the provider is invoked, not when the manager is
            // built, and later calls reuse that same instance.
            val key by lazy { XboxDeviceKey.loadOrCreate(secrets) }
            return { key }
        }
    }

    private fun tokenKey(id: String) = "msa.$id.minecraft"
}

/**
 * Visible only in this file; renaming properties breaks reading stored tokens.
 */
@Serializable
private data class StoredMinecraftToken(
    val token: String,
    val expiresAt: Long,
)
