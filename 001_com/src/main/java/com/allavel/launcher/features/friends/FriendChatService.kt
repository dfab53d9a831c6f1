package com.allavel.launcher.features.friends

import kotlinx.coroutines.delay
import com.allavel.launcher.auth.allavel.AllavelAccount
import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.Notifier
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.safety.MessageFilter
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Messaging.  Its own adaptive poll loop with its own cursor.
 *
 *   •  messages delta from a server cursor (seq merge); the first drain
 *      only produces one grouped notification, later drains announce
 *      each new foreign message
 *   •  pages are drained while the server reports more
 *   •  only one send per friend is in flight at a time
 */
class FriendChatService(
    private val account: AllavelAccount,
    private val client: FriendsClient,
    private val friends: FriendsService,
    private val notifier: Notifier,
    private val scope: CoroutineScope,
    private val settings: () -> LauncherSettings,
    private val enabled: Flow<Boolean> = flowOf(true),
    private val sound: () -> Unit = {},
) {
    private val log: Logger = LoggerFactory.getLogger(FriendChatService::class.java)

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /** New foreign messages. */
    private val _incoming = MutableSharedFlow<FriendMessage>(extraBufferCapacity = 64)
    val incoming: SharedFlow<FriendMessage> = _incoming.asSharedFlow()

    /**
     * friend id → count of live chat viewers.  A chat stays open until
     * every viewer showing it has hidden it.
     */
    private val openChats = MutableStateFlow<Map<String, Int>>(emptyMap())

    val openChat: String? get() = openChats.value.keys.firstOrNull()

    fun chatShown(friendId: String) {
        // Each viewer adds one. A chat shown twice needs two hides before it counts as closed.
        openChats.update { it + (friendId to ((it[friendId] ?: 0) + 1)) }
        // The shortest polling interval applies again while a chat is on screen.
        idlePolls = 0
        // Loading comes first because `markRead` without `upTo` looks for the friend's newest held
        // message.
        scope.launch { ensureLoaded(friendId); markRead(friendId) }
    }

    fun chatHidden(friendId: String) {
        openChats.update { m ->
            val n = (m[friendId] ?: 0) - 1
            // Hiding a chat that was never shown computes -1 and removes a missing key, so the map
            // is unchanged.
            if (n <= 0) m - friendId else m + (friendId to n)
        }
    }

    private val pollLock = Mutex()
    private val wake = MutableStateFlow(0)
    @Volatile private var cursor: String? = null
    private var idlePolls = 0
    private var errors = 0
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // Polls only while signed in, enabled, and a chat or the
            // panel is visible.
            val signedIn = combine(
                account.state.map { it is AllavelAuthState.SignedIn },
                enabled,
            ) { inAccount, on -> inAccount && on }
            combine(
                signedIn,
                openChats.map { it.isNotEmpty() },
                friends.panelVisible,
            ) { active, chatOpen, visible -> active && (chatOpen || visible) }
                .distinctUntilChanged()
                .collectLatest { run ->
                    if (!run) {
                        // Forgetting the cursor makes the next active period start with a fresh
                        // catch-up, which yields one summary notification instead of a
                        // message-by-message announcement.
                        cursor = null
                        return@collectLatest
                    }
                    while (currentCoroutineContext().isActive) {
                        // Cleared before the poll, so a `pollSoon` call made while the poll runs
                        // leaves `wake` above zero and the following wait returns at once.
                        wake.value = 0
                        poll()
                        val delay = ChatRules.delayMs(
                            if (openChat != null) ChatPollMode.CHAT else ChatPollMode.PANEL, idlePolls, errors,
                        )
                        // A timeout and a wake-up both just start the next cycle; the null result
                        // is deliberately ignored.
                        withTimeoutOrNull(delay) { wake.first { it > 0 } }
                    }
                }
        }
    }

    /**
     * One drain of the messages endpoint.  Loops pages while the server
     * says more, announces only on a cursor that was already established
     * before this drain, updates unread counts, routes new foreign
     * messages to chats/notifications, and acknowledges open chats.
     */
    suspend fun poll() {
        // Polls can come from the loop and from outside callers; the lock keeps cursor reads, page
        // merges and counter updates from interleaving.
        pollLock.withLock {
            if (!account.isSignedIn) return
            // The own user id is needed to tell which side of each message is the friend.
            if (friends.state.value.overview?.me == null) return
            try {
                var cur = cursor
                var newOnes = 0
                while (true) {
                    val delta = account.authorized { client.messages(it, cur) }
                    // Read before `cur` moves on, so only a page requested with a cursor already
                    // in hand is announced; a page fetched without one merges silently.
                    val established = cur != null
                    cur = delta.cursor
                    newOnes += apply(delta, announce = established)
                    // First load: one grouped notification for the whole
                    // catch-up, never per message.
                    if (!established && delta.totalUnread > 0 &&
                        settings().friendMessageNotifications) {
                        // At most one summary per drain, because only a page fetched without a
                        // cursor reaches it.
                        notifier.info(
                            UiText.of(FriendsStrings.unreadSummary, delta.totalUnread),
                            UserMessage.Action(UiText.of(FriendsStrings.open)) {
                                friends.openPanel()
                            },
                        )
                    }
                    if (!delta.more) break
                }
                // The cursor is stored only after every page succeeded. A failure part-way leaves
                // the old cursor, so the next drain refetches those pages and `apply` drops what
                // it already holds by id.
                cursor = cur
                errors = 0
                // Only a drain with nothing new grows the idle count that lengthens the backoff
                // delay.
                idlePolls = if (newOnes > 0) 0 else idlePolls + 1
                _state.update { it.copy(error = null) }
            } catch (e: CancellationException) { throw e }
            catch (e: Throwable) {
                errors++
                log.debug("Message poll failed: {}", e.toString())
                _state.update { it.copy(error = FriendsLogic.errorText(e)) }
            }
        }
    }

    /** @return the number of genuinely new messages merged. */
    private fun apply(delta: FriendMessagesDelta, announce: Boolean): Int {
        // Without an overview or own id nothing is merged and zero is reported.
        val ov = friends.state.value.overview ?: return 0
        val me = ov.me?.userId ?: return 0
        val known = _state.value.conversations
        val fresh = delta.messages.filter { m ->
            val other = ChatRules.otherOf(m, me)
            known[other]?.none { it.id == m.id } ?: true
        }
        val open = openChats.value.keys
        _state.update { s ->
            val conv = s.conversations.toMutableMap()
            fresh.groupBy { ChatRules.otherOf(it, me) }.forEach { (other, msgs) ->
                conv[other] = ChatRules.merge(conv[other].orEmpty(), msgs)
            }
            // An open chat never shows an unread count; the clear happens
            // here, atomically with the merge, so a second poll before the
            // ack can't treat the message as unread.
            val unread = delta.unread.filterKeys { it !in open }
            s.copy(conversations = conv, unread = unread)
        }
        if (announce) {
            val current = settings()
            // At most one sound per applied page, however many messages it notifies.
            var beeped = false
            fresh.filter { it.from != me }.forEach { m ->
                _incoming.tryEmit(m)
                val friend = friends.state.value.overview?.friends
                    ?.firstOrNull { it.userId == m.from }
                if (ChatRules.notify(m, me, friend?.prefs, current, openChat)) {
                    val name = friend?.let(FriendsLogic::displayName)
                        ?: "Northwind user"
                    // A held message never puts its real words in a system
                    // notification; it only says that a message is waiting.
                    val filtered = m.kind == "text" && MessageFilter.outside(m.text) != m.text
                    val body = if (filtered) UiText.of(FriendsStrings.newMessage, name, "…")
                               else ChatRules.preview(m, name)
                    notifier.info(body, UserMessage.Action(
                        UiText.of(FriendsStrings.reply),
                    ) { friends.openChat(m.from) })
                    if (current.friendMessageSound && !beeped) {
                        beeped = true
                        runCatching { sound() }
                    }
                }
            }
        }
        // Whatever arrived into an open chat is already on screen:
        // acknowledge it.  `unread` was cleared in the merge above.
        fresh.filter { it.from != me && it.from in open }
            .groupBy { it.from }
            .forEach { (friend, msgs) ->
                scope.launch { markRead(friend, msgs.maxBy { it.seq }.id) }
            }
        return fresh.size
    }

    /** Lazily load a conversation's latest page. */
    suspend fun ensureLoaded(friendId: String) {
        // A conversation is fetched once. Newer messages then arrive through the poll merge.
        if (friendId in _state.value.loaded) return
        loadPage(friendId, before = null)
    }

    suspend fun loadOlder(friendId: String) {
        // This is the oldest held message once the list is in seq order, as `loadPage` leaves it.
        // It becomes the `before` bound for the next older page.
        val first = _state.value.conversations[friendId]?.firstOrNull()?.id
        if (first != null) loadPage(friendId, before = first) else ensureLoaded(friendId)
    }

    private suspend fun loadPage(friendId: String, before: String?) {
        try {
            val page = account.authorized { client.conversation(it, friendId, before) }
            _state.update { s ->
                val existing = s.conversations[friendId].orEmpty()
                // `associateBy` keeps the last entry per id, so a held copy wins over the page's
                // copy. For example, page [a(1), b(2)] plus held [b(2)', c(3)] gives a, b', c.
                val merged = (page.messages + existing).associateBy { it.id }
                    .values.sortedBy { it.seq }
                s.copy(
                    conversations = s.conversations + (friendId to merged),
                    loaded = s.loaded + friendId,
                    hasOlder = s.hasOlder + (friendId to page.more),
                    unavailable = s.unavailable - friendId,
                )
            }
        } catch (e: CancellationException) { throw e }
        catch (e: AllavelApiException) {
            if (e.code == "not_friends") {
                // No longer friends: the chat becomes unavailable instead of showing an error.
                _state.update { it.copy(unavailable = it.unavailable + friendId) }
            } else _state.update { it.copy(error = FriendsLogic.errorText(e)) }
        } catch (e: Throwable) {
            _state.update { it.copy(error = FriendsLogic.errorText(e)) }
        }
    }

    /** Acknowledge reading up to the friend's newest message we hold. */
    suspend fun markRead(friendId: String, upTo: String? = null) {
        // Defaults to the newest message from the friend. Own messages are not acknowledged.
        val up = upTo ?: _state.value.conversations[friendId]
            ?.lastOrNull { it.from == friendId }?.id
        // Local clear is instant; the server ack is best-effort.
        _state.update { it.copy(unread = it.unread - friendId) }
        if (up == null) return
        runCatching { account.authorized { client.markRead(it, friendId, up) } }
            .onFailure { if (it is CancellationException) throw it; log.debug("Read mark failed: {}", it.toString()) }
    }

    /**
     * Send text.  Returns true when the message was sent; on failure a
     * notice is shown and false is returned.
     */
    suspend fun send(friendId: String, text: String): Boolean {
        // The sendable check runs on the raw text; an unsendable text returns false with no
        // notice.
        val body = ChatRules.textBody(text).takeIf { ChatRules.sendable(text) } ?: return false
        return sendBody(friendId, body)
    }

    suspend fun requestSetup(friendId: String, instance: String?) =
        sendBody(friendId, ChatRules.setupRequestBody(instance))
            .also { if (it) notifier.info(UiText.of(FriendsStrings.setupRequested, friends.nameOf(friendId))) }

    suspend fun offerSetup(friendId: String, shareCode: String, instance: String?) =
        sendBody(friendId, ChatRules.setupOfferBody(shareCode, instance))

    private suspend fun sendBody(friendId: String, body: JsonObject): Boolean {
        try {
            val m = sendOrThrow(friendId, body)
            // Null means another send to this friend is in flight; the caller gets false without a
            // notice.
            return m != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            notifier.error(FriendsLogic.errorText(e))
            return false
        }
    }

    /**
     * Send without swallowing errors.  Returns null only when a send to
     * this friend is already in flight.
     */
    suspend fun sendOrThrow(friendId: String, body: JsonObject): FriendMessage? {
        val key = "send:$friendId"
        if (key in _state.value.sending) return null
        // The key is removed in `finally`, so a failed send doesn't block later sends to this
        // friend.
        _state.update { it.copy(sending = it.sending + key) }
        try {
            val m = account.authorized { client.send(it, friendId, body) }
            // The sent message joins the transcript with its server id and seq.
            _state.update { s ->
                val existing = s.conversations[friendId].orEmpty()
                s.copy(conversations = s.conversations + (friendId to ChatRules.merge(existing, listOf(m))))
            }
            idlePolls = 0
            // The reply to a just-sent message is fetched without waiting out the backoff.
            pollSoon()
            return m
        } finally {
            _state.update { it.copy(sending = it.sending - key) }
        }
    }

    fun pollSoon() { wake.update { it + 1 } }

    suspend fun report(message: FriendMessage, reason: String, block: Boolean): Boolean = try {
        account.authorized { client.report(it, message.id, reason) }
        notifier.info(UiText.of(FriendsStrings.reported))
        // Blocking happens only after the report succeeded. A failed report leaves the friend
        // unblocked.
        if (block) friends.block(message.from)
        true
    } catch (e: CancellationException) { throw e }
    catch (e: Throwable) { notifier.error(FriendsLogic.errorText(e)); false }

    internal suspend fun runPollLoop(pair: Pair<Boolean, ChatPollMode>) {
        val (on, m) = pair
        // When off, clear the chat state and cursor, then return without polling.
        if (!on) {
            _state.value = ChatState()
            cursor = null
            return
        }
        while (true) {
            poll()
            val wait = ChatRules.delayMs(m, idlePolls, errors)
            // Snapshot before sleeping so any wake change ends the wait early.
            val woke = wake.value
            var slept = 0L
            // Sleep in 250 ms steps so a wake signal cuts the wait short.
            while (slept < wait && wake.value == woke) {
                delay(250)
                slept += 250
            }
        }
    }

    companion object {
        val REPORT_REASONS: List<Pair<String, Tr>> = listOf(
            "spam" to FriendsStrings.reasonSpam,
            "harassment" to FriendsStrings.reasonHarassment,
            "inappropriate" to FriendsStrings.reasonInappropriate,
            "other" to FriendsStrings.reasonOther,
        )

        fun of(services: AppServices): FriendChatService = services.feature(FriendChatService::class) {
            val friends = FriendsService.of(services)
            FriendChatService(
                account = services.allavel,
                client = FriendsClient(services.http, services.endpoints.allavelApi),
                friends = friends,
                notifier = services.notifier,
                scope = services.scope,
                settings = { services.settings.current },
                enabled = FriendsEnabledFlow(services.settings.state),
                sound = MessageSound::play,
            )
        }
    }
}
