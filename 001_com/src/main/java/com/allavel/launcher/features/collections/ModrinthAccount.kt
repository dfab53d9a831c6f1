package com.allavel.launcher.features.collections

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.ModrinthCollection
import com.allavel.launcher.core.modrinth.ModrinthException
import com.allavel.launcher.core.modrinth.ModrinthUser
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory
import java.nio.file.Path

/**
 * The connected Modrinth account.
 *
 * Holds at most one account. The Personal Access Token is a secret — it lives in the
 * [SecretStore], never in [ModrinthAccountFile]. Every method re-checks the beta flag, so a
 * still-open view cannot read anything once the flag is switched off.
 */
class ModrinthAccount(
    private val modrinth: ModrinthClient,
    private val secrets: SecretStore,
    private val settings: SettingsRepository,
    file: Path,
) {
    /**
     * Only the username is logged, never the token.
     */
    private val log = LoggerFactory.getLogger(ModrinthAccount::class.java)
    private val store = JsonFileStore(file, ModrinthAccountFile.serializer()) { ModrinthAccountFile() }

    val state: StateFlow<ModrinthAccountFile>
        get() = store.state

    private fun requireBeta() {
        if (!settings.current.isEnabled(BetaFeature.MODRINTH_COLLECTIONS)) {
            throw UserFacingException(UiText.of(CollectionsStrings.betaOff))
        }
    }

    private fun token(): String? = secrets.get(SECRET_KEY)

    /**
     * Validates the pasted token against Modrinth and, on success, stores it and remembers the
     * account. The token is verified *before* anything is persisted, so a bad token is never saved.
     */
    suspend fun connect(rawToken: String): ModrinthUser {
        requireBeta()
        // A token that fails normalization is rejected locally and never sent to Modrinth.
        val token = PersonalAccessTokens.normalize(rawToken)
            ?: throw UserFacingException(UiText.of(CollectionsStrings.tokenMalformed))
        val user = try {
            modrinth.currentUser(token)
        } catch (e: ModrinthException) {
            // Only 401/403 become a rejected-token message; other Modrinth errors reach the caller
            // unchanged.
            if (e.status == 401 || e.status == 403) {
                throw UserFacingException(UiText.of(CollectionsStrings.tokenRejected), e)
            }
            throw e
        }
        // Stored only after currentUser succeeded; the file then replaces any previous account
        // outright rather than merging with it.
        secrets.put(SECRET_KEY, token)
        store.update { ModrinthAccountFile(user = user) }
        log.info("Modrinth account connected: {}", user.username)
        return user
    }

    /** Forgets the token and the account. */
    fun disconnect() {
        secrets.delete(SECRET_KEY)
        store.update { ModrinthAccountFile() }
        log.info("Modrinth account disconnected")
    }

    private fun connected(): Pair<ModrinthUser, String> {
        val user = store.value.user
        val token = token()
        // Both halves are required; a token without a remembered user, or the reverse, counts as
        // not connected.
        if (user != null && token != null) {
            return user to token
        }
        throw UserFacingException(UiText.of(CollectionsStrings.notConnected))
    }

    /**
     * A 401/403 on an authenticated call means the stored token lacks the scope Modrinth needs for
     * this action.
     */
    private fun scopeError(e: ModrinthException, scope: String): Throwable =
        if (e.status == 401 || e.status == 403) {
            UserFacingException(UiText.of(CollectionsStrings.scopeMissing, scope), e)
        } else {
            e
        }

    suspend fun followed(): List<Project> {
        requireBeta()
        val (user, token) = connected()
        return try {
            modrinth.followedProjects(user.id, token)
        } catch (e: ModrinthException) {
            // The scope name is passed into the message shown to the user.
            throw scopeError(e, "USER_READ")
        }
    }

    /**
     * The user's collections. If the token is rejected with 401/403 we **degrade** to the
     * anonymous listing, flagging the result as partial so the UI can explain why some are missing.
     */
    suspend fun collections(): CollectionsResult {
        requireBeta()
        val (user, token) = connected()
        return try {
            CollectionsResult(collections = modrinth.userCollections(user.id, token), publicOnly = false)
        } catch (e: ModrinthException) {
            if (e.status != 401 && e.status != 403) throw e
            // A failure of this anonymous retry propagates unchanged, not as a scope error.
            val publicOnly = modrinth.userCollections(user.id, token = null)
            CollectionsResult(collections = publicOnly, publicOnly = true)
        }
    }

    /**
     * Resolves a pasted collection link. Tries with the token when an account is connected, and
     * falls back to the anonymous call if the token is rejected.
     */
    suspend fun collection(reference: String): ModrinthCollection {
        requireBeta()
        val id = CollectionRefs.parse(reference)
            ?: throw UserFacingException(UiText.of(CollectionsStrings.notACollectionLink))
        // The stored token is only used while an account is remembered; a leftover secret without
        // a user is ignored, so the call goes out anonymously.
        val token = token().takeIf { store.value.user != null }
        return try {
            try {
                modrinth.collection(id, token)
            } catch (e: ModrinthException) {
                // A bad/expired token should not block reading a *public* collection.
                if (token == null || (e.status != 401 && e.status != 403)) throw e
                modrinth.collection(id, token = null)
            }
        } catch (e: ModrinthException) {
            // Reached for a not-found from either the authenticated call or the anonymous retry.
            if (e.isNotFound) {
                throw UserFacingException(UiText.of(CollectionsStrings.collectionNotFound, id), e)
            }
            throw e
        }
    }

    /** Projects for a batch of ids, in the order given; ids Modrinth does not return are omitted. */
    suspend fun projects(ids: List<String>): List<Project> {
        requireBeta()
        // Only the first page of ids is requested.
        val fetched = modrinth.projects(ids.take(COLLECTION_PAGE))
        val byId = fetched.associateBy { it.id }
        // Result order follows ids, not the response; a repeated id yields the project once per
        // occurrence, and ids past the first page find no match.
        return ids.mapNotNull { byId[it] }
    }

    companion object {
        // Largest number of ids sent in one request.
        private const val COLLECTION_PAGE = 200

        /** Secret-store key for the connected account's PAT. */
        const val SECRET_KEY = "modrinth.pat"
    }
}
