/*
 * Drives the account features end to end through `AppServices` against local HTTP stub servers. It
 * covers device-code sign-in, switching, refreshing and removing accounts, offline accounts that
 * require a verified owner, the hand-off to the official launcher, the launcher's own account and
 * player skin lookup. Each test gets a fresh temporary root, fresh stubs and lazily built
 * services, which `cleanUp` closes afterwards. The helpers play the user's part by posting the
 * approval or sign-in forms through one redirect-following HTTP client.
 */
package com.allavel.launcher

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.auth.microsoft.DeviceCode
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.instancetools.setLaunchAccount
import com.allavel.launcher.features.skins.CandidateOrigin
import com.allavel.launcher.features.skins.SkinVariant
import com.allavel.launcher.features.skins.skins
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.official.HandoffNotice
import com.allavel.launcher.game.official.HandoffState
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.stubs.MicrosoftStub
import com.allavel.stubs.Mirror
import com.allavel.stubs.MojangPlayers
import com.allavel.stubs.Stubs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * Part 2, accounts and identity (P2-01 .. P2-06): the Microsoft device-code sign-in and the account list, offline
 * accounts (refused without a verified Microsoft account), the hand-off to the official launcher, the Allavel
 * account and the skins lookup, through the services the account area, the sign-in dialog and the Skins section
 * call, against the stand-ins.
 */
class AccountsTest {
    /**
     * JUnit injects this field after the class is constructed, so it cannot be read in property
     * initialisers.
     */
    @TempDir
    lateinit var root: Path

    /**
     * The stub servers start with each test instance and are shut down in `cleanUp`.
     */
    private val stubs = Stubs.start()
    private val microsoft = MicrosoftStub.of(stubs)
    /**
     * This is lazy because `root` is not yet injected when field initialisers run. The services
     * are built on first use, inside a test.
     */
    private val servicesLazy = lazy { AppServices(LauncherPaths(root.resolve("data")).ensureCreated()) }
    private val services by servicesLazy

    @AfterTest
    fun cleanUp() {
        // The lazy check avoids building services only to close them, for example when a test
        // failed early.
        if (servicesLazy.isInitialized()) services.close()
        stubs.close()
    }

    @Test
    fun `P2-01 a Microsoft account that owns the game signs in with a device code`(): Unit = runBlocking {
        // The account is registered and marked as owning the game. The refusal test below skips
        // `setOwned`.
        microsoft.register("ana@example.test", "AnaPlays")
        microsoft.setOwned("ana@example.test", true)

        var shown: DeviceCode? = null
        // The callback approves the code as soon as it is shown, and keeps the code so the
        // verification URI can be checked at 289.
        val account = withTimeout(30_000) { services.microsoft.signIn { code -> shown = code; approve(code, "ana@example.test") } }
        assertEquals("AnaPlays", account.name)
        assertNotNull(account.verifiedAt)
        assertEquals(account.id, services.microsoft.active?.id)
        assertTrue(shown!!.verificationUri.startsWith(stubs.url("msaLogin")))
        assertContains(Files.readString(services.paths.accountsFile), "AnaPlays")
        // The exact order of service calls is asserted. Token polls are dropped because their
        // count depends on how soon the approval lands.
        assertEquals(
            listOf(
                "POST /oauth20_connect.srf", "POST /user/authenticate", "POST /xsts/authorize",
                "POST /authentication/login_with_xbox", "GET /entitlements/mcstore", "GET /minecraft/profile",
            ),
            microsoft.calls.filterNot { it == "POST /oauth20_token.srf" },
        )
        val session = services.microsoft.sessionFor(account.id)
        assertEquals("AnaPlays", session.username)
        // A real session must not carry "0", which is the token that offline sessions use (see 359
        // and 369).
        assertNotEquals("0", session.accessToken)
    }

    @Test
    fun `P2-01 an account that does not own Minecraft is refused and nothing is stored`(): Unit = runBlocking {
        // Registered without `setOwned`, so this account does not own the game.
        microsoft.register("ben@example.test", "BenPlays")
        assertFailsWith<UserFacingException> {
            withTimeout(30_000) { services.microsoft.signIn { approve(it, "ben@example.test") } }
        }
        // Nothing may be stored: the account list stays empty and no account becomes active.
        assertTrue(services.microsoft.state.value.microsoft.isEmpty())
        assertNull(services.microsoft.active)
    }

    @Test
    fun `P2-02 accounts are switched, refreshed and removed`(): Unit = runBlocking {
        val ana = signIn("ana@example.test", "AnaPlays")
        val ben = signIn("ben@example.test", "BenPlays")
        // Ben signed in last, so he is active until Ana is selected.
        assertEquals(ben.id, services.microsoft.active?.id, "a fresh sign-in becomes active")
        services.microsoft.setActive(ana.id)
        assertEquals(LaunchAccount.Microsoft(ana.id), services.microsoft.selectedLaunchAccount())

        val before = services.microsoft.sessionFor(ana.id).accessToken
        // A forced refresh must produce a different access token.
        services.microsoft.refreshNow(ana.id)
        assertNotEquals(before, services.microsoft.sessionFor(ana.id).accessToken)

        services.microsoft.remove(ana.id)
        // Ana was active, so removing her makes the remaining account, Ben, active.
        assertEquals(ben.id, services.microsoft.active?.id)
        assertFailsWith<UserFacingException> { services.microsoft.sessionFor(ana.id) }

        // A session that Microsoft ended needs a new sign-in.
        microsoft.revokeSessions("ben@example.test")
        // Once the server revokes the sessions, a refresh fails with a user-facing error instead
        // of keeping the old token.
        assertFailsWith<UserFacingException> { services.microsoft.refreshNow(ben.id) }
    }

    @Test
    fun `P2-02 an instance plays as its own launch account, not the active one`(): Unit = runBlocking {
        val ana = signIn("ana@example.test", "AnaPlays")
        signIn("ben@example.test", "BenPlays")
        val instance = services.instances.create(NewInstance("Ana's world", Mirror.VERSION))
        // The game runs on the JVM running the tests, with a 512 MB cap.
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        services.instances.updateSettings(instance.id) { it.copy(javaPath = java, maxMemoryMb = 512) }
        // The instance is pinned to Ana while Ben, the latest sign-in, stays the active account.
        services.instances.setLaunchAccount(instance.id, ana.id)

        // The instance is started the way the UI starts it, through the shell controller.
        ShellController(services, services.scope).play(instance.id)
        val session = assertNotNull(services.launcher.session(instance.id))
        val said = { session.log.all().any { "Setting user: AnaPlays" in it.message } }
        // The log is polled every 100 ms until the user line appears or the session stops being
        // active, capped at 90 s. The failure message prints the whole log.
        withTimeout(90_000) { while (!said() && session.state.value.isActive) delay(100) }
        assertTrue(said(), session.log.all().joinToString("\n") { it.message })
        // The game process is killed so it does not outlive the test.
        session.kill()
    }

    @Test
    fun `P2-03 offline accounts are refused until a Microsoft account is verified`(): Unit = runBlocking {
        // With no verified account, adding an offline account fails and leaves the list empty.
        assertFailsWith<UserFacingException> { services.microsoft.addOffline("Steve") }
        assertTrue(services.microsoft.state.value.offline.isEmpty())
        assertTrue(!services.microsoft.canUseOffline)

        val owner = signIn("ana@example.test", "AnaPlays")
        assertTrue(services.microsoft.canPlayOffline(owner.id))
        // The verified owner may play offline with the offline token "0".
        assertEquals("0", services.microsoft.offlineSessionFor(owner.id).accessToken)

        // These names are rejected: two characters, seventeen characters, and a name containing a
        // space.
        listOf("St", "ThisNameIsTooLong", "bad name").forEach { name ->
            assertFailsWith<UserFacingException>(name) { services.microsoft.addOffline(name) }
        }
        // Surrounding spaces are trimmed before storing. The duplicate check on the next line
        // ignores case, so "steve" collides with "Steve".
        val steve = services.microsoft.addOffline("  Steve ")
        assertEquals("Steve", steve.name)
        assertFailsWith<UserFacingException> { services.microsoft.addOffline("steve") }
        // A newly added offline account becomes the selected launch account.
        assertEquals(LaunchAccount.Offline(steve.id), services.microsoft.selectedLaunchAccount())
        val session = services.microsoft.offlineAccountSession(steve.id)
        assertEquals("0", session.accessToken)
        assertEquals("legacy", session.userType)
    }

    @Test
    fun `P2-04 an instance is handed to the official launcher with its profile and version files`(): Unit = runBlocking {
        val minecraftDir = root.resolve("dot-minecraft").createDirectories()
        val marker = root.resolve("launcher-ran")
        val launcherExe = root.resolve("minecraft-launcher")
        // A shell script stands in for the official launcher. Running it writes the marker file,
        // which is how the test proves it was started.
        launcherExe.writeText("#!/bin/sh\necho started > '$marker'\n")
        launcherExe.toFile().setExecutable(true)
        services.settings.update { it.copy(minecraftLauncherPath = launcherExe.toString(), minecraftDir = minecraftDir.toString()) }

        val instance = services.instances.create(NewInstance("Handed", Mirror.VERSION))
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        services.instances.updateSettings(instance.id) { it.copy(javaPath = java, maxMemoryMb = 2048) }
        // The hand-off writes the profile and version files and then starts the launcher. It
        // returns a state rather than throwing.
        val state = withTimeout(90_000) { services.officialLauncher.handOff(instance.id) }

        val opened = assertIs<HandoffState.Opened>(state, state.toString())
        assertEquals(Mirror.VERSION, opened.versionId)
        val profiles = minecraftDir.resolve("launcher_profiles.json").readText()
        assertContains(profiles, services.instances.gameDir(instance.id).toString())
        // The profile must hold the instance's game directory and the 2048 MB heap set at 384.
        assertContains(profiles, "-Xmx2048")
        assertTrue(Files.isRegularFile(minecraftDir.resolve("versions/${Mirror.VERSION}/${Mirror.VERSION}.json")))
        // The launcher is started asynchronously, so the test waits up to 10 s for the marker.
        withTimeout(10_000) { while (!marker.exists()) delay(50) }
        assertIs<HandoffNotice.Opened>(services.officialLauncher.notice.value)
        // A hand-off counts as playing, so the instance's `lastPlayedAt` is set.
        assertNotNull(services.instances.require(instance.id).lastPlayedAt)

        // A launcher path that is gone is reported, not replaced by another launcher.
        Files.delete(launcherExe)
        // With the configured launcher deleted, the result is `NotInstalled` and no other launcher
        // is tried.
        assertEquals(HandoffState.NotInstalled, services.officialLauncher.handOff(instance.id))
    }

    @Test
    fun `P2-05 an Allavel account signs in through the browser flow and signs out`(): Unit = runBlocking {
        register("cleo@example.test", "correct horse")
        val user = signInAllavel("cleo@example.test", "correct horse")
        assertEquals("cleo@example.test", user.email)
        assertIs<AllavelAuthState.SignedIn>(services.allavel.state.value)
        val token = services.allavel.accessToken()
        // The issued token is accepted by the API while the user is signed in.
        assertEquals(200, get("${stubs.url("api")}/v1/me", token).statusCode())

        services.allavel.signOut()
        assertEquals(AllavelAuthState.SignedOut, services.allavel.state.value)
        // After sign-out the same token gets a 401 response, so the session was ended on the
        // server and not only locally.
        assertEquals(401, get("${stubs.url("api")}/v1/me", token).statusCode(), "the session is revoked")
        assertFailsWith<Exception> { services.allavel.accessToken() }
    }

    @Test
    fun `P2-06 a player is looked up by name with their skin model and cape`(): Unit = runBlocking {
        val players = MojangPlayers.of(stubs)
        players.add("Alex_01", png(64, 64), slim = true, cape = png(64, 32))
        // The lookup is in lower case, but the candidate carries the player's stored spelling
        // "Alex_01".
        services.skins.lookup("alex_01")
        // This waits until the source stops loading and holds either a candidate or an error.
        val state = withTimeout(20_000) { services.skins.sources.first { !it.loading && (it.candidate != null || it.error != null) } }
        val candidate = assertNotNull(state.candidate, state.error.toString())
        assertEquals("Alex_01", candidate.displayHint)
        assertEquals(CandidateOrigin.PLAYER, candidate.origin)
        assertEquals(SkinVariant.SLIM, candidate.variant)
        assertNotNull(candidate.capePixels)

        // An unknown player is an error, and an invalid name sends no request.
        services.skins.lookup("NobodyHere")
        assertNotNull(withTimeout(20_000) { services.skins.sources.first { !it.loading && it.error != null } }.error)
        // Records the request count, so the invalid name must add none. Its error is read at once,
        // without waiting.
        val asked = players.calls.size
        services.skins.lookup("no such name!")
        assertNotNull(services.skins.sources.value.error)
        assertEquals(asked, players.calls.size)
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Signs [email] in through the device-code flow, with the game owned. */
    private suspend fun signIn(email: String, name: String) = run {
        microsoft.register(email, name)
        microsoft.setOwned(email, true)
        withTimeout(30_000) { services.microsoft.signIn { approve(it, email) } }
    }

    /** The user enters the shown code on the stand-in's verification page, signed in as [email]. */
    private fun approve(code: DeviceCode, email: String) {
        // Both form fields are URL-encoded before posting.
        val form = "user_code=${enc(code.userCode)}&email=${enc(email)}"
        val response = browser.send(
            HttpRequest.newBuilder(URI(code.verificationUri)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // Any status other than 200 throws, which fails the sign-in and so the test.
        check(response.statusCode() == 200) { "approval answered ${response.statusCode()}" }
    }

    private fun register(email: String, password: String) {
        // The registration request is posted as JSON, and status 201 is required.
        val status = browser.send(
            HttpRequest.newBuilder(URI("${stubs.url("api")}/v1/auth/register")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("""{"email":"$email","password":"$password"}""")).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).statusCode()
        check(status == 201) { "registration answered $status" }
    }

    /** The account area's sign-in: the browser opens the authorize page and the user submits the form. */
    private suspend fun signInAllavel(email: String, password: String) = run {
        var last: Throwable? = null
        // Up to 20 attempts, 500 ms apart, so about 10 s. Only failures caused by an `IOException`
        // are retried. Anything else is rethrown at once.
        repeat(20) {
            try {
                // On success, `return@run` leaves the helper with the signed-in user.
                return@run services.allavel.signIn { url -> submitSignIn(url, email, password) }
            } catch (e: UserFacingException) {
                // Another test JVM may hold the loopback port for a moment.
                if (e.cause !is java.io.IOException) throw e
                last = e
                delay(500)
            }
        }
        // Reaching this line means all 20 attempts hit the retried case, so `last` is set.
        throw last!!
    }

    private fun submitSignIn(url: String, email: String, password: String) {
        val form = "email=${enc(email)}&password=${enc(password)}"
        // The response is not inspected. `signIn`'s own result shows whether the form was
        // accepted.
        browser.send(
            HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
    }

    /**
     * Sends the token as a Bearer header and returns the full response, so tests can check its
     * status.
     */
    private fun get(url: String, token: String): HttpResponse<String> =
        browser.send(HttpRequest.newBuilder(URI(url)).header("Authorization", "Bearer $token").build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Form-style encoding, so for example a space becomes "+".
     */
    private fun enc(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    /** A PNG of the given size with a few opaque pixels, as skin and cape textures are. */
    private fun png(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        // Only the top half of the rows is filled, with opaque pixels. A 64×32 cape gets rows
        // 0–15, and the largest channel value, 63 × 4 = 252, still fits in one byte.
        for (x in 0 until width) for (y in 0 until height / 2) image.setRGB(x, y, 0xFF000000.toInt() or (x * 4 shl 16) or (y * 4 shl 8))
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private companion object {
        /**
         * One client is shared by every test. It follows normal redirects, as a browser would
         * after submitting a form.
         */
        val browser: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    }
}
