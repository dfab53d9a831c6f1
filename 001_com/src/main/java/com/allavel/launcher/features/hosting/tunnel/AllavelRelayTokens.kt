package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.SecretStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * Obtains the Allavel Relay grant of a server: the token together with the relay's address, region and TLS pins.
 *
 * With [persist], the grant is kept in the [SecretStore] under a key derived from the server id and reused while it still
 * matches the user and the requested name. A node offered without TLS is refused unless [allowPlaintext] is set.
 */
class AllavelRelayTokens(
    /** Where the grant comes from. */
    private val source: RelayGrantSource,
    private val secrets: SecretStore,
    /** The server the tokens belong to. */
    private val serverId: String,
    /** The name the player asked for; it decides whether a cached grant may be reused. */
    private val requestedName: String?,
    /** The user the grant belongs to; a cached grant of another user is not reused. */
    private val userId: String,
    /** Whether grants are kept in [secrets]. */
    private val persist: Boolean = true,
    /** Whether a node that answers without TLS is acceptable. Off against the production relay. */
    private val allowPlaintext: Boolean = false,
    private val now: () -> Long = System::currentTimeMillis,
) : TunnelTokenStore {

    /**
     * Grants persist; plaintext is allowed only when the base URL is not the production relay.
     */
    constructor(
        client: RelayAccountClient,
        secrets: SecretStore,
        serverId: String,
        displayName: String,
        requestedName: String?,
        userId: String,
        region: String = "auto",
        now: () -> Long = System::currentTimeMillis,
    ) : this(
        accountSource(client, serverId, displayName, region),
        secrets,
        serverId,
        requestedName,
        userId,
        true,
        client.baseUrl != "https://relay.example",
        now,
    )

    private val log = LoggerFactory.getLogger(this::class.java)
    private val key = keyOf(serverId)
    private val mutex = Mutex()
    /**
     * The cache is read once, in the constructor.
     */
    private val _grant = MutableStateFlow(if (persist) readCache() else null)
    /**
     * Volatile because save() may run on another thread than the fetch.
     */
    @Volatile private var fetchedAt = 0L

    /** The grant in use, or null while none is cached or fetched. */
    val grant: StateFlow<AllavelRelayGrant?> = _grant.asStateFlow()

    /** Returns the grant in use, fetching one under the mutex if none is cached. */
    suspend fun current(): AllavelRelayGrant {
        // The first check skips the lock; the second check under the lock makes concurrent callers
        // wait for one fetch instead of each starting their own.
        _grant.value?.let { return it }
        return mutex.withLock { _grant.value ?: fetch() }
    }

    /**
     * Applies the grant's relay, TLS flag, address and pins to [base]; a node without TLS is refused unless
     * [allowPlaintext] is set.
     */
    suspend fun config(base: TunnelConfig): TunnelConfig {
        val g = current()
        // This refusal happens after the fetch, so the grant stays cached and later calls refuse
        // it again.
        if (!g.tls && !allowPlaintext) throw RelayAccountException(
            RelayAccountException.Kind.REJECTED,
            200,
            "plaintext_refused",
            "Allavel Relay offered a node without TLS",
        )
        // The token is left out of the config; this store hands it out through load().
        return base.copy(
            relay = g.relay,
            tls = g.tls,
            connectIp = g.relayIp?.takeIf { it.isNotBlank() },
            pins = if (g.tls) g.relayPins else null,
        )
    }

    // ── TunnelTokenStore ─────────────────────────────────────────────────────

    /** Returns the cached token, blocking on a fetch if no grant is cached. */
    override fun load(): String? = _grant.value?.token ?: runBlocking { current() }.token

    /**
     * Remembers the token the forwarder holds.
     *
     * A blank token shortly after a fetch is ignored, since the node may not know the fresh token yet; otherwise a blank
     * token drops the grant.
     */
    override fun save(token: String?) {
        val cached = _grant.value
        when {
            // fetchedAt is 0 after a drop and for a grant read from the cache, so only a grant
            // fetched in this session gets the grace. For example, a fetch at 100_000 and a blank
            // token at 115_000 give 15_000, under FRESH_MILLIS, so the grant is kept.
            token.isNullOrEmpty() && cached != null && now() - fetchedAt < FRESH_MILLIS -> log.info(
                "Keeping the Allavel Relay token of {} fetched {} ms ago (the node may not have it yet)",
                serverId,
                now() - fetchedAt,
            )
            token.isNullOrEmpty() -> drop()
            // A token alone never creates a grant; with none cached, or with the same token,
            // nothing is written.
            cached == null || cached.token == token -> Unit
            else -> store(cached.copy(token = token))
        }
    }

    /** Forgets the grant after a certificate-pin failure, so the next attempt fetches the relay again. */
    override fun forgetRelay() {
        log.warn("Dropping the Allavel Relay grant of {} after a TLS pin failure; the next attempt fetches the node again", serverId)
        drop()
    }

    /**
     * The grace window also ends here, so a later blank token cannot keep a grant fetched
     * afterwards without a new fetchedAt.
     */
    private fun drop() {
        _grant.value = null
        fetchedAt = 0L
        if (persist) secrets.delete(key)
    }

    // ── fetch ────────────────────────────────────────────────────────────────

    private suspend fun fetch(): AllavelRelayGrant {
        // Blank counts as no name, in the same way as in readCache; otherwise a cached grant would
        // never match.
        val name = requestedName?.takeIf { it.isNotBlank() }
        var nameStatus: String? = null
        val grant = (try {
            source.request(name)
        } catch (e: RelayAccountException) {
            // A taken name falls back to the tunnel's current name; the outcome is recorded in nameStatus.
            if (e.kind != RelayAccountException.Kind.NAME_TAKEN || name == null) throw e
            log.info("Allavel Relay: the name {} is taken; keeping the tunnel's current name", name)
            nameStatus = "taken"
            // The grant still records the asked-for name, so the cached grant matches the same
            // request next time and the taken name is not asked for again.
            source.request(null)
        }) ?: throw RelayAccountException(RelayAccountException.Kind.REJECTED, 200, "no_grant", "Allavel Relay returned no grant")
        // A grant without a plan asks the source for it; a failure leaves the plan unknown.
        val plan = grant.plan ?: runCatching { source.plan() }.getOrNull()
        val obtained = AllavelRelayGrant(
            userId = userId,
            requestedName = name,
            tunnelId = grant.tunnelId,
            token = grant.token,
            relay = grant.relay,
            tls = grant.tls,
            publicName = grant.publicName,
            region = grant.region,
            plan = plan,
            premiumName = grant.premiumName,
            nameStatus = nameStatus,
            relayIp = grant.relayIp,
            relayPins = grant.relayPins,
            temporary = grant.temporary,
        )
        log.info(
            "Allavel Relay tunnel {} for server {}: home {} ({}), {} pin(s)",
            obtained.tunnelId, serverId, obtained.relay, obtained.region ?: "?", obtained.relayPins.size,
        )
        store(obtained)
        fetchedAt = now()
        return obtained
    }

    private fun store(grant: AllavelRelayGrant) {
        _grant.value = grant
        if (!persist) return
        // A failed write is only logged; the grant stays in memory for this session and is fetched
        // again on the next start.
        runCatching {
            secrets.put(key, launcherJson.encodeToString(AllavelRelayGrant.serializer(), grant))
        }.onFailure { log.warn("Could not store the Allavel Relay token of {}: {}", serverId, it.toString()) }
    }

    private fun readCache(): AllavelRelayGrant? {
        // An undecodable or mismatching entry is not deleted; the next fetch overwrites it.
        val encoded = secrets.get(key) ?: return null
        val grant = runCatching { launcherJson.decodeFromString(AllavelRelayGrant.serializer(), encoded) }
            .getOrNull() ?: return null
        val give = requestedName?.takeIf { it.isNotBlank() }
        val usable = grant.userId == userId && grant.requestedName == give &&
            // A TLS grant without pins cannot be verified, so it is not reused.
            (!grant.tls || grant.relayPins.isNotEmpty())
        return grant.takeIf { usable }
    }

    companion object {
        /** Within this time after a fetch, a blank token from the node does not drop the grant. */
        const val FRESH_MILLIS: Long = 20_000

        /** The user id of anonymously held grants. */
        const val ANONYMOUS = "anonymous"

        /** The secret-store key of the grant of [serverId]. */
        fun keyOf(serverId: String) = "hosting.allavel-relay.$serverId"

        /** Deletes the stored grant of [serverId]. */
        fun forget(secrets: SecretStore, serverId: String) {
            // Live instances keep their in-memory grant until they drop it themselves.
            secrets.delete(keyOf(serverId))
        }

        /** A grant source backed by the account client. */
        fun accountSource(client: RelayAccountClient, serverId: String, displayName: String, region: String = "auto"): RelayGrantSource =
            object : RelayGrantSource {
                override suspend fun request(name: String?): RelayTunnelGrant =
                    client.requestTunnel(serverId, displayName, name, region)
            }

        /** Tokens from the anonymous relay, kept in memory only. */
        fun anonymous(
            client: AnonymousRelayClient,
            secrets: SecretStore,
            serverId: String,
            displayName: String,
            session: String = DeviceSignature.newSession(),
            region: String = "auto",
            now: () -> Long = System::currentTimeMillis,
        ): AllavelRelayTokens =
            AllavelRelayTokens(
                source = object : RelayGrantSource {
                    // The requested name is ignored; the anonymous relay is only given the
                    // session.
                    override suspend fun request(name: String?): RelayTunnelGrant =
                        client.requestTunnel(serverId, displayName, session, region)
                },
                secrets = secrets,
                serverId = serverId,
                requestedName = null,
                userId = ANONYMOUS,
                persist = false,
                allowPlaintext = client.baseUrl != "https://relay.example",
                now = now,
            )
    }
}
