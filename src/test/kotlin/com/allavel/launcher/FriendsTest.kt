/*
 * Drives two launchers, each on its own data folder, against one set of stub servers, and checks
 * what each sees of the other through friends, chat, profiles, joining, parties, play sessions,
 * waypoints and the in-game bridge. SocialLauncher builds an AppServices, turns the social beta
 * features on, collects every notice, then registers and signs in through the same browser flow a
 * user takes, with signInPage playing the browser. twoLaunchers starts the stubs, builds both
 * launchers and runs a test body inside runBlocking, closing everything in reverse order when it
 * returns or throws. Most state changes reach the other side only after a refresh or poll, so
 * tests wait with eventually, which retries a suspending condition. GameClient speaks the bridge's
 * newline-delimited JSON: a nonce and proof handshake, then requests matched to replies by id.
 */
package com.allavel.launcher

import com.allavel.launcher.auth.allavel.AllavelUser
import com.allavel.launcher.auth.allavel.PresenceGame
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.FriendAlerts
import com.allavel.launcher.features.friends.Friend
import com.allavel.launcher.features.friends.FriendChatService
import com.allavel.launcher.features.friends.FriendGame
import com.allavel.launcher.features.friends.FriendJoinRules
import com.allavel.launcher.features.friends.FriendJoinService
import com.allavel.launcher.features.friends.FriendStatus
import com.allavel.launcher.features.friends.FriendsLogic
import com.allavel.launcher.features.friends.JoinMatch
import com.allavel.launcher.features.friends.MatchReason
import com.allavel.launcher.features.friends.PartyService
import com.allavel.launcher.features.friends.PlaySessionBody
import com.allavel.launcher.features.friends.PlaySessionService
import com.allavel.launcher.features.friends.SetupSharing
import com.allavel.launcher.features.friends.Showcase
import com.allavel.launcher.features.friends.ShowcaseInstance
import com.allavel.launcher.features.friends.WaypointBody
import com.allavel.launcher.features.friends.friends
import com.allavel.launcher.features.ingame.BridgeProtocol
import com.allavel.launcher.features.ingame.inGame
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.features.servers.nbt.ServersDat
import com.allavel.launcher.features.sharedinstances.SharedRole
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.stubs.Mirror
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.readText
import kotlin.io.path.writeText
import com.allavel.stubs.StubServer
import com.allavel.stubs.Stubs
import com.allavel.launcher.game.loaders.LoaderType
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Instant
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.io.TempDir

/**
 * One launcher on its own data folder with the social beta features on, signed in to Allavel through the
 * account's own browser flow against the stand-in (registration call, then the stand-in's sign-in form, whose
 * redirect reaches the launcher's loopback receiver). Notices the launcher shows are kept in [notices].
 */
internal class SocialLauncher(root: Path, stubs: StubServer, email: String, password: String = "correct horse") : AutoCloseable {
    /**
     * Each launcher owns one AppServices on its own folder; close() and a failed init are the only
     * places it is closed.
     */
    val services = AppServices(LauncherPaths(root).ensureCreated())
    /**
     * Assigned exactly once, from the result of signIn in init; id reads its userId on every
     * access.
     */
    val user: AllavelUser
    val id: String get() = user.userId
    /**
     * Synchronized because the collector launched on services.scope appends from its own coroutine
     * while the test thread reads; noticeTexts holds the list's lock while mapping, since
     * iterating a synchronized list without it can race with an append.
     */
    val notices: MutableList<UserMessage> = Collections.synchronizedList(ArrayList())

    init {
        try {
            // Adds the ids of FEATURES to whatever set is already stored; adding an id that is
            // already present leaves the set unchanged. This happens before sign-in, so every
            // feature is on for the launcher's whole life.
            services.settings.update { s -> s.copy(betaFeatures = s.betaFeatures + FEATURES.map { it.id }) }
            // Started before registration and sign-in so no notice is missed; it collects until
            // services.scope ends on close.
            services.scope.launch { services.notifier.messages.collect { notices += it } }
            val registered = browser.send(
                HttpRequest.newBuilder(URI("${stubs.url("api")}/v1/auth/register")).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("""{"email":"$email","password":"$password"}""")).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).statusCode()
            // 409 (HTTP Conflict) is accepted next to 201, so running again with an email that is
            // already registered still goes on to sign in.
            check(registered == 201 || registered == 409) { "registration answered $registered" }
            // init cannot suspend, so the suspending sign-in is run to completion here and its
            // user is stored.
            user = runBlocking { signIn(email, password) }
        } catch (e: Throwable) {
            // If anything in init throws, the caller's use block never receives this object and
            // could not close it, so the services are closed here before rethrowing.
            services.close()
            throw e
        }
    }

    /** The sign-in, tried again while another test JVM holds the loopback port. */
    private suspend fun signIn(email: String, password: String): AllavelUser {
        // Up to 20 tries 500 ms apart, about 10 s in all, then one last try outside the loop whose
        // exception reaches the caller. Example: 20 failures wait 20 × 500 ms = 10 s before the
        // 21st and final attempt.
        repeat(20) {
            try {
                // signIn hands the URL it wants opened to the callback; signInPage answers it the
                // way a user fills in the form in a browser.
                return services.allavel.signIn { url -> signInPage(url, email, password) }
            } catch (e: UserFacingException) {
                // Only a failure whose cause is an IOException, as when the loopback port is busy,
                // is retried; any other UserFacingException ends the sign-in at once.
                if (e.cause !is java.io.IOException) throw e
                delay(500)
            }
        }
        // The final attempt has no catch, so its failure surfaces as the real error instead of
        // being swallowed.
        return services.allavel.signIn { url -> signInPage(url, email, password) }
    }

    /** The texts of the notices shown so far, in English. */
    fun noticeTexts(): List<String> = synchronized(notices) { notices.map { it.text.resolve(Language.EN) } }

    /**
     * Closing the launcher closes its services and with them the scope running the notice
     * collector.
     */
    override fun close() = services.close()

    companion object {
        // The ids added to the settings in init; the bridge test later removes INGAME_OVERLAY,
        // then clears the set, to see features switch off.
        val FEATURES = listOf(
            BetaFeature.FRIENDS, BetaFeature.PARTIES, BetaFeature.PLAY_SESSIONS, BetaFeature.SHARE_WAYPOINTS,
            BetaFeature.PROFILE_SHOWCASE, BetaFeature.FRIEND_JOIN, BetaFeature.INGAME_OVERLAY,
            BetaFeature.MESSAGE_SAFETY, BetaFeature.SIGNED_IN_DEVICES, BetaFeature.PRIVACY_DASHBOARD,
        )
    }
}

/** The test side's browser: follows the sign-in redirects to the launcher's loopback receiver. */
internal val browser: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

/** Fills in the account stand-in's sign-in form at [url], as a user does in the browser. */
internal fun signInPage(url: String, email: String, password: String) {
    // Loads the authorize page first and checks it is a 200 with a form, so a broken redirect
    // fails with a clear message instead of a later bad POST.
    val page = browser.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
    check(page.statusCode() == 200 && "<form" in page.body()) { "authorize page answered ${page.statusCode()}" }
    // Both fields are URL-encoded as the form content type requires, so characters such as the
    // space in the default password or the @ in an email arrive intact.
    val form = "email=${URLEncoder.encode(email, Charsets.UTF_8)}&password=${URLEncoder.encode(password, Charsets.UTF_8)}"
    // Posts the form to the same URL; the client follows redirects, so the response checked below
    // is the last hop's, not the form's.
    val done = browser.send(
        HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString(),
    )
    // A 200 here means the redirect chain ended at the launcher's loopback receiver and it
    // accepted the result.
    check(done.statusCode() == 200) { "loopback answered ${done.statusCode()}" }
}

/** Waits (up to 10 s) until [condition] holds. */
internal suspend fun eventually(condition: suspend () -> Boolean) {
    // Checks every 50 ms; after 10 s withTimeout throws a timeout cancellation, which fails the
    // calling test. The condition may suspend, so it can refresh state before checking it.
    withTimeout(10_000) { while (!condition()) delay(50) }
}

/** Two launchers on their own data folders against one set of stand-ins. */
internal fun twoLaunchers(root: Path, block: suspend (StubServer, SocialLauncher, SocialLauncher) -> Unit): Unit =
    Stubs.start().use { stubs ->
        SocialLauncher(root.resolve("ana"), stubs, "ana@example.test").use { ana ->
            SocialLauncher(root.resolve("ben"), stubs, "ben@example.test").use { ben ->
                runBlocking { block(stubs, ana, ben) }
            }
        }
    }

/** [a] sends a friend request with [b]'s code, [b] accepts it from its panel; returns [a] as [b] sees it. */
internal suspend fun befriend(a: SocialLauncher, b: SocialLauncher): Friend {
    // Refreshing first loads b's own profile, which holds the friend code a needs.
    b.services.friends.refresh()
    // assertNotNull fails the test when the overview or the code is missing and otherwise returns
    // the code as non-null.
    val code = assertNotNull(b.services.friends.state.value.overview?.me?.code)
    assertTrue(a.services.friends.sendRequest(code))
    // b must refresh again so a's request is in its incoming list before it accepts.
    b.services.friends.refresh()
    b.services.friends.accept(a.id)
    // accept's state change is waited for rather than assumed, since it may land after the call
    // returns.
    eventually { b.services.friends.state.value.overview?.friends.orEmpty().any { it.userId == a.id } }
    // a refreshes so its own view holds b as well; tests that follow read a's list without
    // refreshing.
    a.services.friends.refresh()
    // Returns a as it appears in b's list; the wait above makes this lookup find it.
    return b.services.friends.state.value.overview!!.friends.first { it.userId == a.id }
}

/** [launcher]'s presence heartbeat, as the account's presence loop sends it while [game] runs. */
internal fun playing(launcher: SocialLauncher, game: PresenceGame) {
    // A running set with one entry makes the presence loop treat a game as running, and the lambda
    // always reports the given game.
    launcher.services.allavel.startPresence(runningGames = MutableStateFlow(setOf("running")), game = { game })
}

/** P10-01..07 and P4-09: friends, messages, profile, joining, parties, play sessions, waypoints, the in-game bridge. */
class FriendsTest {
    /**
     * JUnit injects a fresh directory per test, and twoLaunchers gives each launcher its own
     * subfolder of it.
     */
    @TempDir
    lateinit var root: Path

    @Test
    fun `P10-01 a friend link adds a friend and presence shows the friend's game`() = twoLaunchers(root) { _, ana, ben ->
        ana.services.friends.refresh()
        // Ana's own code, which the link built below carries.
        val code = ana.services.friends.state.value.overview!!.me!!.code
        // Ben opens Ana's friend link; the screen sends the request with the code the link carries.
        val linked = FriendsLogic.parseFriendInput("allavel://friend/${FriendsLogic.formatCode(code)}")
        // Parsing must undo formatCode exactly, or the request below would go to the wrong code.
        assertEquals(code, linked)
        assertTrue(ben.services.friends.sendRequest(linked!!))
        ana.services.friends.refresh()
        // After the request, Ben is Ana's only incoming request.
        assertEquals(listOf(ben.id), ana.services.friends.state.value.overview!!.incoming.map { it.user.userId })
        ana.services.friends.accept(ben.id)
        // Accepting updates state in the background, so the test waits for Ben to appear.
        eventually { ana.services.friends.state.value.overview!!.friends.any { it.userId == ben.id } }
        // Ana stars Ben and asks for alerts about favourites coming online.
        ana.services.settings.update { it.copy(friendOnlineAlerts = FriendAlerts.FAVORITES) }
        // toggleFavorite returns a job; join waits for it so the check below sees the stored
        // preference.
        ana.services.friends.toggleFavorite(ana.services.friends.state.value.overview!!.friends.single()).join()
        assertTrue(ana.services.friends.state.value.overview!!.friends.single().prefs.favorite)

        // The created instance gives Ben's presence its name, version and loader.
        val pack = ben.services.instances.create(NewInstance("Friends SMP", "1.20.1", LoaderType.FABRIC))
        // Presence is built from the running pack id; with shareServer false no server is
        // reported.
        ben.services.allavel.startPresence(
            runningGames = MutableStateFlow(setOf(pack.id)),
            game = { PresenceGame.current(setOf(pack.id), emptyMap(), ben.services.instances::get, shareServer = false) },
        )
        // Each check refreshes Ana's list, so it waits for a heartbeat of Ben's to reach the
        // server and then Ana.
        eventually {
            ana.services.friends.refresh()
            val friend = ana.services.friends.state.value.overview!!.friends.single()
            FriendsLogic.status(friend.presence) == FriendStatus.PLAYING
        }
        val presence = ana.services.friends.state.value.overview!!.friends.single().presence
        // The game in presence pairs the instance's version with its loader name in lower case.
        assertEquals(FriendGame("1.20.1", "fabric"), presence.game)
        assertEquals("Friends SMP", presence.instance)
        // The alert appears because Ben is starred and alerts are set to favourites only.
        eventually { "ben is online" in ana.noticeTexts() }
        // Ben as Ana's friend; Ana appears in Ben's list once he refreshes.
        ben.services.friends.refresh()
        // Ben sees Ana as a friend too once he refreshes: friendship is two-sided.
        assertEquals(listOf(ana.id), ben.services.friends.state.value.overview!!.friends.map { it.userId })
    }

    @Test
    fun `friend requests refuse own code, repeats and unknown codes, and a crossed request makes friends at once`() =
        twoLaunchers(root) { _, ana, ben ->
            ana.services.friends.refresh()
            ben.services.friends.refresh()
            val anaCode = ana.services.friends.state.value.overview!!.me!!.code
            val benCode = ben.services.friends.state.value.overview!!.me!!.code
            // A request with one's own code is refused.
            assertFalse(ana.services.friends.sendRequest(anaCode))
            // A code that belongs to no account is refused.
            assertFalse(ana.services.friends.sendRequest("ZZZZZZZZ"))
            assertTrue(ana.services.friends.sendRequest(benCode))
            // A second request to the same person is refused while the first is pending.
            assertFalse(ana.services.friends.sendRequest(benCode))
            // Ben asks Ana back instead of accepting: the two are friends, and the notice says so.
            assertTrue(ben.services.friends.sendRequest(anaCode))
            // Read with no refresh: the crossing request itself leaves Ben's list holding Ana.
            assertEquals(listOf(ana.id), ben.services.friends.state.value.overview!!.friends.map { it.userId })
            eventually { ben.noticeTexts().any { "ana" in it } }
            // Removing the friend ends the friendship on both sides.
            ben.services.friends.remove(ana.id)
            // Removal updates Ben's list in the background, hence the wait.
            eventually { ben.services.friends.state.value.overview!!.friends.isEmpty() }
            // Ana must refresh to see the friendship gone from her side.
            ana.services.friends.refresh()
            assertTrue(ana.services.friends.state.value.overview!!.friends.isEmpty())
        }

    @Test
    fun `P10-02 a message sent by one friend arrives in the other's chat and is marked read`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        // Each launcher gets its own chat service from its own services.
        val anaChat = FriendChatService.of(ana.services)
        val benChat = FriendChatService.of(ben.services)
        assertTrue(anaChat.send(ben.id, "meet at spawn?"))
        // The sender's transcript holds the message at once, with no poll.
        assertEquals(listOf("meet at spawn?"), anaChat.state.value.conversations[ben.id]!!.map { it.text })

        benChat.poll()
        assertEquals(listOf("meet at spawn?"), benChat.state.value.conversations[ana.id]!!.map { it.text })
        // One unread message from Ana after the first poll.
        assertEquals(1, benChat.state.value.unread[ana.id])
        // Ben opens the chat: the read mark reaches the server, so the next poll has nothing unread.
        benChat.markRead(ana.id)
        benChat.poll()
        assertNull(benChat.state.value.unread[ana.id])
        // A later message arrives on the established cursor and is announced with a preview.
        assertTrue(anaChat.send(ben.id, "bring torches"))
        benChat.poll()
        assertEquals(listOf("meet at spawn?", "bring torches"), benChat.state.value.conversations[ana.id]!!.map { it.text })
        // The notice preview contains the message text.
        eventually { ben.noticeTexts().any { "bring torches" in it } }
    }

    @Test
    fun `chat rules - blank text is not sent, a muted friend is not announced, strangers cannot be messaged`() =
        twoLaunchers(root) { _, ana, ben ->
            val benChat = FriendChatService.of(ben.services)
            // Not friends yet: the send fails with a notice and nothing joins the transcript.
            ben.services.friends.refresh()
            // Before befriending, a send fails and returns false.
            assertFalse(benChat.send(ana.id, "hello?"))
            // The refused message is not added to the transcript.
            assertTrue(benChat.state.value.conversations[ana.id].isNullOrEmpty())

            befriend(ana, ben)
            val anaChat = FriendChatService.of(ana.services)
            // Whitespace-only text counts as blank and is not sent.
            assertFalse(anaChat.send(ben.id, "   "))
            // Polling first, so the next message is new against an established cursor.
            benChat.poll()
            // Ana as Ben sees her; the muted toggle acts on this entry.
            val anaAsFriend = ben.services.friends.state.value.overview!!.friends.single()
            // join waits for the muted preference to be stored before the next message.
            ben.services.friends.toggleMuted(anaAsFriend).join()
            assertTrue(ben.services.friends.state.value.overview!!.friends.single().prefs.muted)
            // Muting does not block the message, only its notice.
            assertTrue(anaChat.send(ben.id, "psst"))
            benChat.poll()
            assertEquals("psst", benChat.state.value.conversations[ana.id]!!.last().text)
            // A short pause gives any notice time to arrive before checking that none did.
            delay(300)
            assertFalse(ben.noticeTexts().any { "psst" in it })
        }

    @Test
    fun `P10-03 the showcase and bio reach a friend's profile, hidden sections are never sent`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        // Ben's instance is the one he lists in the showcase setting below.
        val pack = ben.services.instances.create(NewInstance("Friends SMP", "1.20.1", LoaderType.FABRIC))
        // Only instances whose ids are listed here are meant for the showcase.
        ben.services.settings.update { it.copy(showcaseInstanceIds = listOf(pack.id)) }
        ben.services.friends.refresh()
        // Turns the instance section on and sets the bio; updateMe returns true when the server
        // accepted it.
        assertTrue(ben.services.friends.updateMe(buildJsonObject { put("show_instances", true); put("bio", "builder") }))
        // force makes the sync send now.
        assertTrue(Showcase.sync(ben.services, force = true))

        // Ana fetches Ben's profile as a friend sees it.
        val profile = ana.services.friends.profile(ben.id)
        assertEquals("builder", profile.bio)
        assertEquals(listOf(ShowcaseInstance("Friends SMP", "1.20.1", "fabric")), profile.showcase.instances)

        // Instances hidden, playtime shown: the next sync sends the playtime only.
        assertTrue(ben.services.friends.updateMe(buildJsonObject { put("show_instances", false); put("show_playtime", true) }))
        // Clearing the list too, so no instance is chosen for sending.
        ben.services.settings.update { it.copy(showcaseInstanceIds = emptyList()) }
        // This sync sends playtime only, as the instances section is hidden.
        assertTrue(Showcase.sync(ben.services, force = true))
        val me = ben.services.friends.state.value.overview!!.me!!
        // Playtime is reported as 0 hours, since no game has run.
        assertEquals(0, me.showcase.playtimeHours)
        // The instance list stored by the first sync stays, because the second sync does not send
        // that section at all.
        assertEquals(listOf(ShowcaseInstance("Friends SMP", "1.20.1", "fabric")), me.showcase.instances)
    }

    /** P10-03: played-together time, counted while both play on the same server. */
    @Test
    fun `P10-03 time on a friend's server is counted as played together, another server counts nothing`() =
        twoLaunchers(root) { _, ana, ben ->
            befriend(ana, ben)
            // Captured by the presence lambda and read at each heartbeat; mixed case and an
            // explicit default port check that it matches Ana's lower-case address without a port.
            var benServer = "Play.Example.NET:25565"
            // Passed to startPresence; changing its value below is followed by a heartbeat
            // carrying the new server.
            val beat = MutableStateFlow(0)
            ben.services.allavel.startPresence(MutableStateFlow(setOf("running")), { PresenceGame("1.20.1", "fabric", server = benServer) }, beat)
            // A local game instance the launcher can really start for Ana.
            val pack = standIn(ana, "Friends SMP")
            // Enables the offline test account used below; the finally block clears it even if the
            // test fails.
            System.setProperty(LaunchAccount.OFFLINE_TEST_PROPERTY, "true")
            try {
                // Ana launches straight into multiplayer on the same server Ben reports, written
                // differently.
                ana.services.launcher.launch(pack.id, LaunchAccount.OfflineForTests("AnaTest"), QuickPlay.Multiplayer("play.example.net"))
                // Waits until Ben's presence with a server reaches Ana's list.
                eventually {
                    ana.services.friends.refresh()
                    ana.services.friends.state.value.overview!!.friends.single().presence.server != null
                }
                // Lets both be on the same server for over a second, so at least 1,000 ms must be
                // counted.
                delay(1_200)
                ana.services.friends.refresh()
                val played = assertNotNull(ana.services.friends.playedTogether?.of(ben.id))
                assertTrue(played.totalMs >= 1_000, played.toString())
                // The session is recorded under the lower-case address without its port, so Ben's
                // and Ana's spellings were counted as one server.
                assertEquals(listOf("play.example.net"), played.sessions.map { it.where })

                // Ben moves to another server: the time since is not added.
                benServer = "other.example.net"
                beat.value++
                eventually {
                    ana.services.friends.refresh()
                    ana.services.friends.state.value.overview!!.friends.single().presence.server == "other.example.net"
                }
                // Total before the wait; with the servers now different it must not grow.
                val before = ana.services.friends.playedTogether?.of(ben.id)?.totalMs
                delay(1_200)
                ana.services.friends.refresh()
                // Same total after 1.2 s on different servers: nothing was added.
                assertEquals(before, ana.services.friends.playedTogether?.of(ben.id)?.totalMs)
            } finally {
                // Kills any game this test started and clears the property, even when an assertion
                // failed.
                ana.services.launcher.sessions.value.values.forEach(GameSession::kill)
                System.clearProperty(LaunchAccount.OFFLINE_TEST_PROPERTY)
            }
        }

    /** P10-04: share setup (pack share over the chat), import, then the join prompt plays it. */
    @Test
    fun `P10-04 a friend shares the setup of an instance, which installs and joins the friend's game`() =
        twoLaunchers(root) { _, ana, ben ->
            befriend(ana, ben)
            // An explicit loader version, so the import can be checked to keep it.
            val smp = ben.services.instances.create(NewInstance("Friends SMP", "1.20.1", LoaderType.FABRIC, "0.15.0"))
            // A config file in the game folder, checked later on Ana's side to prove files travel
            // with the setup.
            Files.createDirectories(ben.services.instances.gameDir(smp.id).resolve("config")).resolve("smp.toml").writeText("pvp = false\n")
            // The instance name is given in lower case, so the later match works by name
            // regardless of case.
            playing(ben, PresenceGame("1.20.1", "fabric", server = "play.example.net", instance = "friends smp"))
            eventually {
                ana.services.friends.refresh()
                ana.services.friends.state.value.overview!!.friends.single().presence.server != null
            }
            // A join target exists because Ben's presence has a server.
            val target = assertNotNull(FriendJoinRules.target(ana.services.friends.state.value.overview!!.friends.single()))
            assertEquals("play.example.net", target.address)
            val join = FriendJoinService.of(ana.services)
            // Ana has no instance yet, so the match can only be by game.
            assertEquals(JoinMatch.ByGame, join.match(target))

            // Ana asks for Ben's setup; Ben shares the instance the picker suggests, which goes up as a pack share.
            assertTrue(FriendChatService.of(ana.services).requestSetup(ben.id, target.instance))
            FriendChatService.of(ben.services).poll()
            // The request arrives as the only message, of kind setup_request.
            assertEquals("setup_request", FriendChatService.of(ben.services).state.value.conversations[ana.id]!!.single().kind)
            // Picks the instance to offer from Ben's instances and the ones running; with one
            // instance it is this one.
            val picked = assertNotNull(SetupSharing.suggest(ben.services.instances.instances, null, ben.services.launcher.running.value))
            // Shares the chosen setup with Ana; true means it went out as a chat offer.
            assertTrue(SetupSharing.share(ben.services, ana.id, picked))

            // Ana opens the offer through the import prompt and gets the instance with Ben's files.
            val anaChat = FriendChatService.of(ana.services)
            anaChat.poll()
            // The offer is the latest message in Ana's chat with Ben.
            val offer = anaChat.state.value.conversations[ben.id]!!.last()
            assertEquals("setup_offer", offer.kind)
            // Importing puts the offer in the modpacks pending slot instead of installing it.
            SetupSharing.importOffer(ana.services, offer)
            val pending = assertNotNull(ana.services.modpacks.pending.value)
            // install is given the pending pack and its preview; join waits until the instance
            // exists.
            ana.services.modpacks.install(pending, ana.services.modpacks.preview(pending)).join()
            val mine = ana.services.instances.instances.single()
            // Name, loader and loader version all carry over from Ben's instance.
            assertEquals(Triple("Friends SMP", LoaderType.FABRIC, "0.15.0"), Triple(mine.name, mine.loader, mine.loaderVersion))
            assertEquals("pvp = false\n", ana.services.instances.gameDir(mine.id).resolve("config/smp.toml").readText())

            // The join prompt now finds it, adds Ben's server to its list and plays it after the mod check (sign-in opens first).
            val match = assertIs<JoinMatch.Existing>(join.match(target))
            assertEquals(mine.id to MatchReason.NAME, match.instance.id to match.reason)
            // The same target with another loader no longer matches the instance and falls back to
            // by game.
            assertEquals(JoinMatch.ByGame, join.match(target.copy(game = FriendGame("1.20.1", "forge"))))
            val shell = ShellController(ana.services, ana.services.scope)
            // Returns true when joining went ahead; the launch itself is only queued on the shell.
            assertTrue(join.joinExisting(shell, target))
            // pendingLaunchId shows the launch is waiting, as sign-in opens first.
            eventually { shell.pendingLaunchId == mine.id }
            // The server is written into the instance's servers.dat before the game starts.
            assertEquals(listOf("play.example.net"), ServersDat.read(ana.services.instances.gameDir(mine.id).resolve("servers.dat")).servers.map { it.ip })
        }

    /** P10-04: the join prompt's shared-instance branch (set up and join). */
    @Test
    fun `P10-04 a friend playing a shared instance is joined through its share code`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        val smp = ben.services.instances.create(NewInstance("Friends SMP", "1.20.1"))
        Files.createDirectories(ben.services.instances.gameDir(smp.id).resolve("config")).resolve("smp.toml").writeText("pvp = false\n")
        // Ben shares the instance with Ana as member, including only the config folder; the
        // returned summary holds the share code.
        val summary = ben.services.sharedInstances.share(smp.id, "friends", listOf(ana.id), false, listOf("config"))
        // The pack info presence carries for a shared instance.
        val pack = assertNotNull(FriendJoinRules.packOf(ben.services, smp))
        // Presence with a pack reference is what lets the join prompt offer the shared branch.
        playing(ben, PresenceGame("1.20.1", "vanilla", server = "play.example.net", instance = "Friends SMP", pack = pack))
        eventually {
            ana.services.friends.refresh()
            ana.services.friends.state.value.overview!!.friends.single().presence.pack != null
        }
        val target = assertNotNull(FriendJoinRules.target(ana.services.friends.state.value.overview!!.friends.single()))
        val join = FriendJoinService.of(ana.services)
        // Ana is not yet a member, so the match asks to join by share code.
        assertEquals(JoinMatch.JoinShared(summary.code), join.match(target))

        // "Set up and join": Ana becomes a member with Ben's files, and her copy is played on his server.
        val shell = ShellController(ana.services, ana.services.scope)
        // Joins the share and queues a launch of the new copy.
        join.joinSharedAndPlay(shell, target, summary.code)
        // The id of the queued launch is the instance created for Ana.
        eventually { shell.pendingLaunchId != null }
        val mine = ana.services.instances.require(shell.pendingLaunchId!!)
        // Ana joined as member of Ben's share.
        assertEquals(SharedRole.MEMBER, ana.services.sharedInstances.link(mine.id)?.role)
        assertEquals("pvp = false\n", ana.services.instances.gameDir(mine.id).resolve("config/smp.toml").readText())
        val again = assertIs<JoinMatch.Existing>(join.match(target))
        // Matched again, now as an existing instance through the shared link.
        assertEquals(mine.id to MatchReason.SHARED, again.instance.id to again.reason)
    }

    /** An instance of the mirror's stand-in game, run on this JVM's Java. */
    private fun standIn(launcher: SocialLauncher, name: String): Instance {
        // The game version comes from Mirror.VERSION.
        val created = launcher.services.instances.create(NewInstance(name, Mirror.VERSION))
        // The launched game runs on the same Java installation as the test JVM.
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // Applies Java path and memory settings and returns the instance as updated.
        return launcher.services.instances.updateSettings(created.id) { it.copy(javaPath = java, minMemoryMb = 32, maxMemoryMb = 128) }
    }

    /** P10-05: leader launch followed by members. */
    @Test
    fun `P10-05 the leader's launch is followed by a member onto the same server, a member's own launch is not sent`() =
        twoLaunchers(root) { _, ana, ben ->
            befriend(ana, ben)
            // Ana's party service is started so it acts on party state without explicit refreshes.
            val anaParty = PartyService.of(ana.services).also { it.start() }
            val benParty = PartyService.of(ben.services)
            val benShell = ShellController(ben.services, ben.services.scope)
            // Ben's party service gets a shell before starting; the followed launch is queued on
            // it.
            benParty.shell = benShell
            benParty.start()
            // Party creation updates state in the background, hence the wait.
            anaParty.create()
            eventually { anaParty.state.value.state?.party != null }
            anaParty.invite(ben.id)
            eventually { anaParty.state.value.state?.party?.invited.orEmpty().isNotEmpty() }
            benParty.refresh()
            // Ben accepts the only invite he has.
            benParty.accept(benParty.state.value.state!!.invites.single())
            eventually { benParty.state.value.state?.party != null }

            // The member's instance differs only in case, so following the leader matches
            // instances by name regardless of case.
            val anaPack = standIn(ana, "Friends SMP")
            val benPack = standIn(ben, "friends smp")
            System.setProperty(LaunchAccount.OFFLINE_TEST_PROPERTY, "true")
            try {
                // The leader's launch into multiplayer is what the party shares with members.
                ana.services.launcher.launch(anaPack.id, LaunchAccount.OfflineForTests("AnaTest"), QuickPlay.Multiplayer("play.example.net"))
                eventually { "Your party is joining you" in ana.noticeTexts() }
                // Ben's party poll sees the launch: his launcher starts his matching instance on that server.
                eventually {
                    // Each check refreshes Ben's party state until his matching instance is queued
                    // on his shell.
                    benParty.refresh()
                    benShell.pendingLaunchId == benPack.id
                }
                // The leader's server was added to Ben's instance's server list.
                val servers = ServersDat.read(ben.services.instances.gameDir(benPack.id).resolve("servers.dat")).servers
                assertEquals(listOf("play.example.net"), servers.map { it.ip })
                eventually { ben.noticeTexts().any { "Joining ana's party game" in it } }

                // A member's own launch is not posted as the party's.
                ben.services.launcher.launch(benPack.id, LaunchAccount.OfflineForTests("BenTest"))
                // A pause lets any wrongly sent launch notice or post arrive before the checks
                // below.
                delay(1_000)
                assertFalse(ben.noticeTexts().any { "party leader" in it }, ben.noticeTexts().toString())
                anaParty.refresh()
                // The launch sequence is still 1: only Ana's launch was posted.
                assertEquals(1, anaParty.state.value.state!!.party!!.launch!!.seq)
            } finally {
                listOf(ana, ben).forEach { it.services.launcher.sessions.value.values.forEach(GameSession::kill) }
                System.clearProperty(LaunchAccount.OFFLINE_TEST_PROPERTY)
            }
        }

    @Test
    fun `P10-05 a party is created, a friend is invited and joins, and a member who leaves is gone`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        // Neither service is started here; every change is picked up through explicit refreshes.
        val anaParty = PartyService.of(ana.services)
        val benParty = PartyService.of(ben.services)
        anaParty.create()
        eventually { anaParty.state.value.state?.party != null }
        anaParty.invite(ben.id)
        eventually { anaParty.state.value.state?.party?.invited.orEmpty().any { it.userId == ben.id } }

        benParty.refresh()
        // Ben has exactly one invite, and it came from Ana.
        val invite = benParty.state.value.state!!.invites.single()
        assertEquals(ana.id, invite.from.userId)
        eventually { ben.noticeTexts().any { "ana" in it } }
        benParty.accept(invite)
        // Accepting puts Ben in the party the invite named.
        eventually { benParty.state.value.state?.party?.id == invite.partyId }
        anaParty.refresh()
        assertEquals(setOf(ana.id, ben.id), anaParty.state.value.state!!.party!!.members.map { it.userId }.toSet())
        // The creator is the leader.
        assertEquals(ana.id, anaParty.state.value.state!!.party!!.leaderId)

        benParty.leave()
        // Leaving clears Ben's party in the background, hence the wait.
        eventually { benParty.state.value.state?.party == null }
        anaParty.refresh()
        // Ana's party keeps only Ana after Ben left.
        assertEquals(listOf(ana.id), anaParty.state.value.state!!.party!!.members.map { it.userId })
    }

    @Test
    fun `P10-06 a play session is scheduled, answered and reminded once`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        val anaSessions = PlaySessionService.of(ana.services)
        val benSessions = PlaySessionService.of(ben.services)
        // Ten minutes ahead, inside the reminder lead used by tick.
        val startsAt = Instant.now().plusSeconds(600)
        assertTrue(anaSessions.create(PlaySessionBody("Build night", startsAt.toString(), listOf(ben.id))))
        // The creator is marked as host.
        assertTrue(anaSessions.state.value.sessions!!.single().isHost)

        benSessions.refresh()
        val session = benSessions.state.value.sessions!!.single()
        // An invitee starts with the answer pending.
        assertEquals("pending", session.myRsvp)
        // rsvp returns a job; join waits so the state is updated before checking.
        benSessions.rsvp(session, "yes").join()
        assertEquals("yes", benSessions.state.value.sessions!!.single().myRsvp)
        anaSessions.refresh()
        // The host sees one yes after refreshing.
        assertEquals(1, anaSessions.state.value.sessions!!.single().counts.yes)

        // Ten minutes ahead is within the 15-minute lead: one reminder, however many ticks run.
        benSessions.tick(System.currentTimeMillis())
        eventually { ben.noticeTexts().count { "Build night" in it } == 1 }
        // A second tick must not send the reminder again.
        benSessions.tick(System.currentTimeMillis())
        delay(300)
        assertEquals(1, ben.noticeTexts().count { "Build night" in it })
    }

    @Test
    fun `play sessions - a start in the past is refused and only the host cancels`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        val anaSessions = PlaySessionService.of(ana.services)
        // A start one hour in the past is refused.
        assertFalse(anaSessions.create(PlaySessionBody("Yesterday", Instant.now().minusSeconds(3600).toString(), listOf(ben.id))))
        // Sessions stay null after the refused create: nothing was loaded.
        assertNull(anaSessions.state.value.sessions)
        assertTrue(anaSessions.create(PlaySessionBody("Tonight", Instant.now().plusSeconds(7200).toString(), listOf(ben.id))))

        val benSessions = PlaySessionService.of(ben.services)
        benSessions.refresh()
        // Ben is not the host, so his cancel leaves the session in place.
        benSessions.cancel(benSessions.state.value.sessions!!.single()).join()
        assertEquals(1, benSessions.state.value.sessions!!.size)
        // The host's cancel removes it.
        anaSessions.cancel(anaSessions.state.value.sessions!!.single()).join()
        assertTrue(anaSessions.state.value.sessions!!.isEmpty())
        benSessions.refresh()
        // Ben sees the cancelled session gone after refreshing.
        assertTrue(benSessions.state.value.sessions!!.isEmpty())
    }

    @Test
    fun `P10-07 a shared waypoint reaches the friend on the same server and is gone once acknowledged`() =
        twoLaunchers(root) { _, ana, ben ->
            befriend(ana, ben)
            val sent = ana.services.friends.shareWaypoint(
                WaypointBody(ben.id, "play.example.net:25565", "Base", 120, 64, -40, "minecraft:overworld", 0x33AA33),
            )
            // Same server under another spelling (case, default port); another server shows nothing.
            assertEquals(emptyList(), ben.services.friends.sharedWaypoints("other.example.net").map { it.id })
            // A mixed-case host with no port names the same server the waypoint was sent for.
            val received = ben.services.friends.sharedWaypoints("Play.Example.NET")
            assertEquals(listOf(sent.id), received.map { it.id })
            assertEquals(ana.id, received.single().from.userId)
            // Coordinates arrive unchanged, including the negative z.
            assertEquals(Triple(120, 64, -40), received.single().let { Triple(it.x, it.y, it.z) })

            // The first ack succeeds; the second returns false because the waypoint is gone.
            assertTrue(ben.services.friends.ackWaypoint(sent.id))
            assertFalse(ben.services.friends.ackWaypoint(sent.id))
            // After the ack nothing is left for that server.
            assertTrue(ben.services.friends.sharedWaypoints("play.example.net").isEmpty())
        }

    /** The game's side of the bridge: the handshake, then requests answered by id. */
    private class GameClient(port: Int, token: String, proof: ((String, String) -> String)? = null) : AutoCloseable {
        /**
         * Reads block at most 10 s; a silent bridge then fails the test with a socket timeout
         * instead of hanging.
         */
        private val socket = Socket(InetAddress.getLoopbackAddress(), port).also { it.soTimeout = 10_000 }
        /**
         * UTF-8 line reader; each bridge message is one JSON line.
         */
        private val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        /**
         * The message after the auth step: a ready message, or one carrying an error.
         */
        val ready: JsonObject

        init {
            // The game's nonce, which the launcher's proof must cover.
            val nonce = BridgeProtocol.randomToken()
            // The handshake opens with a hello of version 1 carrying the game's nonce.
            send(buildJsonObject { put("type", "hello"); put("v", 1); put("nonce", nonce) })
            // The challenge carries the launcher's own nonce and its proof.
            val challenge = read()
            val launcherNonce = challenge["nonce"]!!.jsonPrimitive.content
            // The launcher proves it knows the token over both nonces (game's first); a mismatch
            // throws and the client is never built.
            check(challenge["proof"]!!.jsonPrimitive.content == BridgeProtocol.launcherProof(token, nonce, launcherNonce))
            send(buildJsonObject {
                put("type", "auth")
                // The game's proof uses the same token with the nonces in the other order; the
                // optional proof lambda lets a test send a wrong one.
                put("proof", proof?.invoke(launcherNonce, nonce) ?: BridgeProtocol.gameProof(token, launcherNonce, nonce))
            })
            // Read without checking, so tests can assert on either ready or an error.
            ready = read()
        }

        fun send(obj: JsonObject) {
            // A newline ends each message, as the reader on the other side reads by line.
            socket.getOutputStream().write((obj.toString() + "\n").toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()
        }

        /**
         * A null line means the launcher closed the stream, reported as an error.
         */
        fun read(): JsonObject = Json.parseToJsonElement(input.readLine() ?: error("bridge closed")).jsonObject

        /** Sends one request and reads lines (skipping pushed events) until its reply. */
        fun request(id: Int, op: String, args: JsonObject = JsonObject(emptyMap())): JsonObject {
            // Each request carries an id, an op name and an args object, empty by default.
            send(buildJsonObject { put("id", id); put("op", op); put("args", args) })
            while (true) {
                // Lines that are not the reply to this id, such as pushed events, are read and
                // dropped.
                val line = read()
                if (line["type"]?.jsonPrimitive?.content == "reply" && line["id"]?.jsonPrimitive?.int == id) return line
            }
        }

        override fun close() = socket.close()
    }

    @Test
    fun `P4-09 the game reaches the launcher's friends and messages over the loopback bridge`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        val pack = ana.services.instances.create(NewInstance("Friends SMP", "1.20.1", LoaderType.FABRIC))
        // prepare returns a bridge because the overlay feature is on.
        val bridge = assertNotNull(ana.services.inGame.prepare(ana.services.instances.require(pack.id), ana.services.instances.gameDir(pack.id)))
        try {
            assertEquals(listOf("-Denzonic.bridge.port=${bridge.port}"), bridge.jvmArgs)
            // The token is handed to the game through the environment; getValue throws if it is
            // missing.
            val token = bridge.environment.getValue("ALLAVEL_BRIDGE_TOKEN")
            GameClient(bridge.port, token).use { game ->
                assertEquals("ready", game.ready["type"]!!.jsonPrimitive.content)
                assertEquals("Friends SMP", game.ready["instance"]!!.jsonPrimitive.content)
                // The ready message reports the overlay feature as on.
                assertEquals("true", game.ready["features"]!!.jsonObject["overlay"]!!.jsonPrimitive.content)

                val friends = game.request(1, "friends")
                assertEquals("true", friends["ok"]!!.jsonPrimitive.content)
                // The friends reply lists Ben's id only.
                assertEquals(listOf(ben.id), friends["friends"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content })

                val sent = game.request(2, "send_message", buildJsonObject { put("friend", ben.id); put("text", "hi from the game") })
                assertEquals("true", sent["ok"]!!.jsonPrimitive.content)
                // The message sent through the bridge reaches Ben's chat on his next poll.
                FriendChatService.of(ben.services).poll()
                assertEquals("hi from the game", FriendChatService.of(ben.services).state.value.conversations[ana.id]!!.single().text)

                // Someone who is not a friend, and an op with a missing argument, get error replies.
                val stranger = game.request(3, "messages", buildJsonObject { put("friend", "user_AAAAAAAAAAAAAAAAAAAA") })
                assertEquals("not_friends", stranger["error"]!!.jsonPrimitive.content)
                // send_message without text is refused with bad_args.
                val bad = game.request(4, "send_message", buildJsonObject { put("friend", ben.id) })
                assertEquals("bad_args", bad["error"]!!.jsonPrimitive.content)
            }
        } finally {
            // Closing in finally stops the bridge even when an assertion failed.
            bridge.close()
        }
    }

    @Test
    fun `the bridge refuses a game without the launch token and turns features off with their flags`() = twoLaunchers(root) { _, ana, _ ->
        val pack = ana.services.instances.create(NewInstance("Solo", "1.20.1"))
        val bridge = assertNotNull(ana.services.inGame.prepare(ana.services.instances.require(pack.id), ana.services.instances.gameDir(pack.id)))
        try {
            val token = bridge.environment.getValue("ALLAVEL_BRIDGE_TOKEN")
            // A proof made with a fresh random token cannot match, so the handshake ends with
            // auth_failed.
            GameClient(bridge.port, token, proof = { launcherNonce, nonce -> BridgeProtocol.gameProof(BridgeProtocol.randomToken(), launcherNonce, nonce) }).use { game ->
                assertEquals("auth_failed", game.ready["error"]!!.jsonPrimitive.content)
            }
            // The bridge stays running; the next connection sees the setting change.
            ana.services.settings.update { it.copy(betaFeatures = it.betaFeatures - BetaFeature.INGAME_OVERLAY.id) }
            GameClient(bridge.port, token).use { game ->
                assertEquals("false", game.ready["features"]!!.jsonObject["overlay"]!!.jsonPrimitive.content)
                // With the overlay off, the friends op answers feature_off.
                assertEquals("feature_off", game.request(1, "friends")["error"]!!.jsonPrimitive.content)
                // status still answers with the overlay off and reports the sign-in.
                val status = game.request(2, "status")
                assertEquals("true", status["signedIn"]!!.jsonPrimitive.content)
            }
        } finally {
            bridge.close()
        }
        // With no feature that needs it, no bridge is started for a launch.
        ana.services.settings.update { it.copy(betaFeatures = emptySet()) }
        // With every beta feature off, prepare returns null and no bridge is started.
        assertNull(ana.services.inGame.prepare(ana.services.instances.require(pack.id), ana.services.instances.gameDir(pack.id)))
    }
}
