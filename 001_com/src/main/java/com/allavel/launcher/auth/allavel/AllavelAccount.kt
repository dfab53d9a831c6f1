package com.allavel.launcher.auth.allavel

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.http.encodeURLParameter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import org.slf4j.LoggerFactory

/**
 * Compte Allavel global de l'utilisateur.
 *
 * Porte la connexion OAuth2 + PKCE (navigateur système → retour loopback) et le cycle de vie
 * des tokens (stockage sécurisé, rafraîchissement).
 *
 * Thread-safe : les rafraîchissements concurrents de tokens sont sérialisés par [tokenMutex],
 * et [authorized] retente une fois sur un 401 de l'API avec un token forcé frais.
 */
class AllavelAccount(
    val api: AllavelApiClient,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
) {
    private val log = LoggerFactory.getLogger(AllavelAccount::class.java)

    private val _state = MutableStateFlow<AllavelAuthState>(AllavelAuthState.SignedOut)
    val state: StateFlow<AllavelAuthState> = _state.asStateFlow()

    val isSignedIn: Boolean get() = _state.value is AllavelAuthState.SignedIn

    private val tokenMutex = Mutex()
    private var presenceJob: Job? = null

    /**
     * Hooks lancés en arrière-plan APRÈS une connexion réussie ; un échec est seulement
     * journalisé.
     */
    val afterSignIn = java.util.concurrent.CopyOnWriteArrayList<suspend () -> Unit>()

    /** Hooks exécutés AVANT la déconnexion ; un échec est seulement journalisé. */
    val beforeSignOut = java.util.concurrent.CopyOnWriteArrayList<suspend () -> Unit>()

    /**
     * Relit la session persistée. Sans jeton, rien n'est fait ; sinon on affiche le profil en
     * cache à l'instant, puis on le rafraîchit en arrière-plan afin de valider la session.
     * Un refus (401 ou `invalid_grant`) purge la session locale.
     */
    fun restore() {
        val cached = secrets.get(USER_KEY)?.let {
            runCatching { launcherJson.decodeFromString(AllavelUser.serializer(), it) }.getOrNull()
        }
        val hasTokens = secrets.get(TOKENS_KEY) != null
        // A cached profile without tokens is ignored.
        if (!hasTokens) return
        // Without a readable cached profile, the state stays SignedOut until the background
        // profile fetch succeeds.
        if (cached != null) _state.value = AllavelAuthState.SignedIn(cached)
        scope.launch {
            runCatching { authorized { api.me(it) } }
                .onSuccess { user -> if (readTokens() != null) setUser(user) }
                .onFailure {
                    log.warn("Could not refresh Allavel profile: {}", it.toString())
                    // Any other failure, such as a network error, keeps the local session and the
                    // cached profile.
                    if (it is AllavelApiException && (it.status == 401 || it.code == "invalid_grant")) {
                        clearLocal()
                    }
                }
        }
    }

    /**
     * Lance la connexion au navigateur et retourne le compte connecté.
     *
     * [openBrowser] reçoit l'URL d'autorisation à ouvrir. Échoue avec un [UserFacingException]
     * si serveur OAuth injoignable, port de retour occupé, ou accès refusé par l'autorisation.
     */
    suspend fun signIn(openBrowser: (String) -> Unit): AllavelUser {
        val config = try {
            api.authConfig()
        } catch (e: IOException) {
            throw UserFacingException(
                UiText.of(AllavelStrings.unreachable, api.baseUrl, e.message ?: e.toString()),
                e,
            )
        }
        val verifier = Pkce.verifier()
        val state = Pkce.state()
        val receiver = LoopbackReceiver()
        try {
            // The state is handed to the receiver before the browser opens, so the redirect can be
            // matched against it.
            receiver.start(state)
        } catch (e: IOException) {
            throw UserFacingException(UiText.of(AllavelStrings.portBusy, 53682), e)
        }

        val redirectUri = receiver.redirectUri
        // offline_access is always requested so the server can issue a refresh token. distinct()
        // stops it appearing twice when the config already lists it.
        val scopes = (config.scopes + "offline_access").distinct().joinToString(" ")
        val url = buildString {
            append(config.authorizeUrl)
            // The authorize URL may already carry a query string.
            append(if ('?' in config.authorizeUrl) '&' else '?')
            append("response_type=code")
            append("&client_id=").append(config.clientId.encodeURLParameter())
            append("&redirect_uri=").append(redirectUri.encodeURLParameter())
            append("&scope=").append(scopes.encodeURLParameter())
            append("&state=").append(state.encodeURLParameter())
            append("&code_challenge=").append(Pkce.challenge(verifier))
            append("&code_challenge_method=S256")
        }
        try {
            openBrowser(url)
        } catch (e: Exception) {
            // Stops the receiver so the loopback port is freed before the error propagates.
            receiver.stop()
            throw e
        }

        val code = when (val result = receiver.await()) {
            is LoopbackResult.Code -> result.code
            is LoopbackResult.Error ->
                throw UserFacingException(UiText.of(AllavelStrings.denied, result.description ?: result.error))
        }

        val tokens = api.exchangeCode(code, verifier, redirectUri)
        storeTokens(tokens, previousRefresh = null)
        val user = try {
            api.me(tokens.accessToken)
        } catch (e: Throwable) {
            // The tokens were stored just before, so a failing profile fetch leaves no half-open
            // session behind.
            tokenMutex.withLock { clearLocal() }
            throw e
        }
        setUser(user)
        afterSignIn.forEach { hook ->
            scope.launch { runCatching { hook() }.onFailure { log.warn("After-sign-in step failed: {}", it.javaClass.simpleName) } }
        }
        return user
    }

    /** Déconnexion : vide tout le stockage local, puis révoque le refresh token (ou à défaut le jeton d'accès). */
    suspend fun signOut() {
        beforeSignOut.forEach { hook ->
            runCatching { hook() }.onFailure { log.warn("Before-sign-out step failed: {}", it.javaClass.simpleName) }
        }
        // Reading and clearing happen under one lock, so a concurrent refresh cannot store new
        // tokens after the clear. Without stored tokens, nothing is revoked.
        val tokens = tokenMutex.withLock { readTokens().also { clearLocal() } } ?: return
        runCatching { api.revoke(tokens.refreshToken ?: tokens.accessToken) }
            .onFailure { log.warn("Token revoke failed: {}", it.toString()) }
    }

    /**
     * Retourne un jeton d'accès valide, en le rafraîchissant si nécessaire (marge de 2 min).
     * [forceRefresh] ignore la marge.
     */
    suspend fun accessToken(forceRefresh: Boolean = false): String = tokenMutex.withLock {
        val tokens = readTokens()
            ?: throw UserFacingException(UiText.of(AllavelStrings.signedOut))
        // The token counts as stale when it expires within 2 minutes. For example, with 90 s left,
        // 90_000 <= 120_000, so it is refreshed early.
        val stale = tokens.expiresAt - System.currentTimeMillis() <= 120_000
        if (!forceRefresh && !stale) return@withLock tokens.accessToken
        val refresh = tokens.refreshToken ?: run {
            clearLocal()
            throw UserFacingException(UiText.of(AllavelStrings.signedOut))
        }
        val renewed = try {
            api.refresh(refresh)
        } catch (e: AllavelApiException) {
            // Refus explicite du serveur OAuth (400/401) : la session est morte, on la
            // purge. Une panne transitoire (5xx) ne purge JAMAIS la session.
            if (e.status in 400..401) clearLocal()
            throw e
        }
        storeTokens(renewed, previousRefresh = refresh).accessToken
    }

    /**
     * Exécute un appel API avec le jeton courant ; sur un 401, force le rafraîchissement du
     * jeton et retente l'appel UNE fois.
     */
    suspend fun <T> authorized(block: suspend (accessToken: String) -> T): T =
        try {
            block(accessToken())
        } catch (e: AllavelApiException) {
            if (e.status != 401) throw e
            // Only one retry is made. A second 401, or any other error, reaches the caller.
            block(accessToken(forceRefresh = true))
        }

    /**
     * Lance le battement de présence — une seule fois ; ignoré s'il tourne déjà.
     *
     * [game] (optionnel) fournit la partie en cours, envoyée pendant le jeu. Un timbre part
     * toutes les 60 s, et immédiatement à chaque changement de session, de jeux lancés ou à
     * chaque émission de [refresh].
     */
    fun startPresence(
        runningGames: StateFlow<Set<String>>,
        game: () -> PresenceGame? = { null },
        refresh: Flow<Any?> = flowOf(Unit),
    ) {
        // Later calls are ignored, even when they pass other flows.
        if (presenceJob != null) return
        presenceJob = scope.launch {
            // On ne tick que signé-in ; chaque changement d'état ou de jeux lancés ré-ancre un
            // tick immédiat. Hors session, on se met en veille (collectLatest annule le tick,
            // qui reprend si la connexion revient). `refresh` permet d'émettre un timbre sans
            // changer de session.
            val playing = combine(_state, runningGames, refresh) { auth, running, _ ->
                (auth is AllavelAuthState.SignedIn) to running.isNotEmpty()
            }
            // collectLatest cancels the running loop, including its delay, on every new combined
            // value. A state or game change therefore sends a beat at once.
            playing.collectLatest { (signedIn, gaming) ->
                if (!signedIn) return@collectLatest
                // This loop ends only by cancellation, either from collectLatest or from the
                // scope.
                while (true) {
                    val activity = if (gaming) game() else null
                    runCatching {
                        // A failed beat is only logged at debug level, and the loop goes on after
                        // the delay.
                        authorized { api.heartbeat(it, if (gaming) "playing" else "online", if (gaming) "Minecraft" else null, activity) }
                    }.onFailure { log.debug("Presence heartbeat failed: {}", it.toString()) }
                    delay(60_000)
                }
            }
        }
    }

    private fun setUser(user: AllavelUser) {
        secrets.put(USER_KEY, launcherJson.encodeToString(AllavelUser.serializer(), user))
        _state.value = AllavelAuthState.SignedIn(user)
    }

    private fun storeTokens(t: AllavelTokens, previousRefresh: String?): StoredTokens {
        val stored = StoredTokens(
            accessToken = t.accessToken,
            refreshToken = t.refreshToken ?: previousRefresh,
            expiresAt = System.currentTimeMillis() + t.expiresIn * 1000,
        )
        secrets.put(TOKENS_KEY, launcherJson.encodeToString(StoredTokens.serializer(), stored))
        return stored
    }

    private fun readTokens(): StoredTokens? =
        secrets.get(TOKENS_KEY)?.let {
            runCatching { launcherJson.decodeFromString(StoredTokens.serializer(), it) }.getOrNull()
        }

    /**
     * The state is set last, after both stored entries are gone.
     */
    private fun clearLocal() {
        secrets.delete(TOKENS_KEY)
        secrets.delete(USER_KEY)
        _state.value = AllavelAuthState.SignedOut
    }

    private companion object {
        const val TOKENS_KEY = "allavel.tokens"
        const val USER_KEY = "allavel.user"
    }
}

/**
 * refreshToken may be null. Private, so only this file can build it.
 */
@Serializable
private data class StoredTokens(val accessToken: String, val refreshToken: String?, val expiresAt: Long)
