/*
 * Drives shared instances and live sync between two signed-in launchers, each on its own data
 * folder, against one set of stub servers. SignedInLauncher registers an account and completes
 * sign-in. shared() starts the stubs and both launchers, has the owner share an instance whose
 * files fall in the config category, has the member join by code, and then hands both sides to the
 * test block. The tests then publish, sync, roll back, change access and check status from either
 * side, and two of them render the share menu and the publishing dialog. Resources close in
 * reverse order: member, then owner, then stubs.
 */
package com.allavel.launcher

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.auth.allavel.AllavelUser
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.sharedinstances.LiveOutcome
import com.allavel.launcher.features.sharedinstances.LiveSkip
import com.allavel.launcher.features.sharedinstances.LiveTrigger
import com.allavel.launcher.features.sharedinstances.ShareMenuItems
import com.allavel.launcher.features.sharedinstances.SharedEnd
import com.allavel.launcher.features.sharedinstances.SharedInstancesDialogs
import com.allavel.launcher.features.sharedinstances.SharedRole
import com.allavel.launcher.features.sharedinstances.SharedRules
import com.allavel.launcher.features.sharedinstances.SharedStatus
import com.allavel.launcher.features.sharedinstances.VersionGuard
import com.allavel.launcher.features.sharedinstances.liveSync
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.StubServer
import com.allavel.stubs.Stubs
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * One launcher on its own data folder, signed in to Allavel through the account's own browser flow: the
 * account is registered with the stand-in's registration call, then the "browser" fills in the stand-in's
 * sign-in form and follows its redirect to the launcher's loopback receiver.
 */
internal class SignedInLauncher(root: Path, stubs: StubServer, email: String, password: String = "correct horse") : AutoCloseable {
    /**
     * Built as soon as the launcher is constructed, so the init block below must close it if
     * anything after this fails.
     */
    val services = AppServices(LauncherPaths(root).ensureCreated())
    /**
     * Assigned only by a successful sign-in; a failed registration or sign-in throws before the
     * object exists.
     */
    val user: AllavelUser

    init {
        try {
            // A direct POST to the registration endpoint with a JSON body built by string
            // templating from the given email and password.
            val registered = browser.send(
                HttpRequest.newBuilder(URI("${stubs.url("api")}/v1/auth/register"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("""{"email":"$email","password":"$password"}""")).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).statusCode()
            // 201 is a new account and 409 an existing one; both are fine, because sign-in follows
            // either way.
            check(registered == 201 || registered == 409) { "registration answered $registered" }
            // runBlocking because init cannot suspend; the callback is given the sign-in URL and
            // completes the form with the same credentials.
            user = runBlocking { services.allavel.signIn { url -> signInPage(url, email, password) } }
        } catch (e: Throwable) {
            // A constructor that throws never returns an object for use to close, so services is
            // closed here before the error is rethrown.
            services.close()
            throw e
        }
    }

    /**
     * Only services is closed; the stubs belong to the caller.
     */
    override fun close() = services.close()
}

/** P10-09: shared instances and live sync, owner and member each on their own data folder. */
class SharedInstancesTest {
    @TempDir
    lateinit var root: Path

    /**
     * Holds the two launchers, the owner's instance id, the member's joined instance id and the
     * share code.
     */
    private class Shared(val owner: SignedInLauncher, val member: SignedInLauncher, val pack: String, val joined: String, val code: String) {
        /**
         * Getters rather than stored paths, so each read asks the launcher's instances for the
         * current game folder.
         */
        val ownerDir: Path get() = owner.services.instances.gameDir(pack)
        val memberDir: Path get() = member.services.instances.gameDir(joined)
    }

    /** The owner shares an instance holding [files] (config category), the member joins it by code. */
    private fun shared(
        files: Map<String, String> = mapOf("config/tweaks.toml" to "fov = 90\n"),
        block: suspend (Shared) -> Unit,
    ): Unit = Stubs.start().use { stubs ->
        SignedInLauncher(root.resolve("owner"), stubs, "owner@example.test").use { owner ->
            SignedInLauncher(root.resolve("member"), stubs, "member@example.test").use { member ->
                runBlocking {
                    // Every shared test starts the pack on game version 1.20.1, the version the
                    // later version-change tests move away from.
                    val pack = owner.services.instances.create(NewInstance("Friends SMP", "1.20.1"))
                    val dir = owner.services.instances.gameDir(pack.id)
                    // Creates each file's parent folders first, so nested paths such as config/
                    // can be written.
                    files.forEach { (path, text) -> dir.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
                    // Shares with link access, an empty list, allFriends false and only the config
                    // category included.
                    val summary = owner.services.sharedInstances.share(pack.id, "link", emptyList(), false, listOf("config"))
                    // The member joins with the code alone and gets its own new instance back,
                    // whose id differs from the owner's.
                    val joined = member.services.sharedInstances.join(summary.code)
                    block(Shared(owner, member, pack.id, joined.id, summary.code))
                }
            }
        }
    }

    @Test
    fun `an owner shares an instance and a member joins it from another data folder`() = shared { p ->
        val member = p.member.services
        // The joined instance takes the owner's name and game version.
        assertEquals("Friends SMP", member.instances.require(p.joined).name)
        assertEquals("1.20.1", member.instances.require(p.joined).minecraftVersion)
        // The config file written by shared() reached the member's own folder.
        assertEquals("fov = 90\n", p.memberDir.resolve("config/tweaks.toml").readText())
        val link = assertNotNull(member.sharedInstances.link(p.joined))
        assertEquals(SharedRole.MEMBER, link.role)
        // The first publish, made by share itself, is version 1.
        assertEquals(1, link.current?.version)
        // The owner's member list holds exactly the one member that joined.
        assertEquals(listOf(p.member.user.userId), p.owner.services.sharedInstances.members(p.pack).items.map { it.userId })
        // force makes the member ask the server for its state rather than take the current status
        // as it stands.
        assertEquals(SharedStatus.UpToDate(1), member.sharedInstances.check(p.joined, force = true))
        // The owner's instance menu copies the link and still offers Share, which opens the owner's panel.
        val owner = p.owner.services
        // Composes the menu inside a Column and collects the texts it shows.
        val menu = shownTexts { Column { ShareMenuItems(shellContext(owner), owner.instances.require(p.pack), {}) } }
        assertEquals(listOf("Copy share link", "Share"), menu)
    }

    @Test
    fun `a publish from the owner's panel shows in its version history`() = shared { p ->
        val owner = p.owner.services
        // Setting the pending share is what tells the dialogs which owner panel to show.
        owner.sharedInstances.pendingShare.value = p.pack
        // The dialogs read services from LocalAppServices, so the owner's services are provided
        // around them.
        onScene({ CompositionLocalProvider(LocalAppServices provides owner) { SharedInstancesDialogs(shellContext(owner)) } }) {
            // eventually renders again until the panel shows the first version in its history.
            eventually { render(); "Version 1" in texts() }
            // Clicks the node whose Text semantics include the publish button's label.
            click { "Publish update" in it.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            // After publishing, the history must show version 2.
            eventually { render(); "Version 2" in texts() }
        }
    }

    @Test
    fun `live sync brings a member to the owner's new publish`() = shared { p ->
        p.ownerDir.resolve("config/tweaks.toml").writeText("fov = 110\n")
        p.ownerDir.resolve("config/extra.json").writeText("{}")
        assertEquals(2, p.owner.services.sharedInstances.publish(p.pack, "Wider view").version)

        val member = p.member.services
        // Without keep-in-sync, a periodic round is skipped with SYNC_OFF, as the next test shows.
        member.sharedInstances.setKeepInSync(p.joined, true)
        // Applied reports the version it moved from and the version it moved to.
        val outcome = assertIs<LiveOutcome.Applied>(member.liveSync.runOne(p.joined, LiveTrigger.PERIODIC))
        assertEquals(1, outcome.from)
        assertEquals(2, outcome.to)
        assertEquals("fov = 110\n", p.memberDir.resolve("config/tweaks.toml").readText())
        assertEquals("{}", p.memberDir.resolve("config/extra.json").readText())
        assertEquals(2, member.sharedInstances.link(p.joined)?.current?.version)
        // A second round straight away finds nothing newer and is skipped as up to date.
        assertEquals(LiveOutcome.Skipped(LiveSkip.UP_TO_DATE), member.liveSync.runOne(p.joined, LiveTrigger.PERIODIC))
    }

    @Test
    fun `live sync waits for keep-in-sync and holds a game version change back before launch`() = shared { p ->
        val owner = p.owner.services
        val member = p.member.services
        // Only the game version changes; the loader is passed through unchanged.
        owner.instances.changeVersion(p.pack, "1.20.4", owner.instances.require(p.pack).loader, null)
        owner.sharedInstances.publish(p.pack, "1.20.4")

        // Kept in sync is the member's own choice: a periodic round leaves the instance alone without it.
        assertEquals(LiveOutcome.Skipped(LiveSkip.SYNC_OFF), member.liveSync.runOne(p.joined, LiveTrigger.PERIODIC))
        member.sharedInstances.setKeepInSync(p.joined, true)
        // A new game version is not applied silently right before play ...
        assertEquals(LiveOutcome.Skipped(LiveSkip.NEEDS_REVIEW), member.liveSync.runOne(p.joined, LiveTrigger.BEFORE_LAUNCH))
        assertEquals("1.20.1", member.instances.require(p.joined).minecraftVersion)
        // ... but on a periodic round it is, and the instance moves to it.
        assertIs<LiveOutcome.Applied>(member.liveSync.runOne(p.joined, LiveTrigger.PERIODIC))
        assertEquals("1.20.4", member.instances.require(p.joined).minecraftVersion)
    }

    @Test
    fun `a member rolls back to the version it had, once`() = shared { p ->
        p.ownerDir.resolve("config/tweaks.toml").writeText("fov = 70\n")
        // An empty note is accepted by publish.
        p.owner.services.sharedInstances.publish(p.pack, "")
        val shared = p.member.services.sharedInstances
        // KEEP_EXTRAS sync returns the version now installed, which is 2.
        assertEquals(2, shared.sync(p.joined, SharedRules.SyncMode.KEEP_EXTRAS).version)
        assertEquals("fov = 70\n", p.memberDir.resolve("config/tweaks.toml").readText())

        // Rolling back restores the version-1 file contents and marks the link as current at
        // version 1.
        shared.rollback(p.joined)
        assertEquals("fov = 90\n", p.memberDir.resolve("config/tweaks.toml").readText())
        assertEquals(1, shared.link(p.joined)?.current?.version)
        // A second rollback in a row throws rather than going further back.
        assertFailsWith<UserFacingException> { shared.rollback(p.joined) }
    }

    @Test
    fun `a beta version reaches only members who opted in, until it is promoted`() = shared { p ->
        p.ownerDir.resolve("config/tweaks.toml").writeText("fov = 100\n")
        val owner = p.owner.services.sharedInstances
        // A beta publish goes to the beta channel as version 2.
        assertEquals("beta", owner.publish(p.pack, "Try this", beta = true).channel)
        val member = p.member.services.sharedInstances
        // A member who has not opted in still sees version 1 as current.
        assertEquals(SharedStatus.UpToDate(1), member.check(p.joined, force = true))

        // Opting in returns a fresh status that now offers version 2 from the beta channel.
        val update = assertIs<SharedStatus.UpdateAvailable>(member.setBetaTester(p.joined, true))
        assertEquals(2, update.latest.version)
        assertEquals("beta", update.latest.channel)
        assertTrue(member.membership(p.joined).betaTester)

        // Promotion moves version 2 to stable, and the history lists newest first with both
        // versions on stable.
        assertEquals("stable", owner.promote(p.pack, 2).channel)
        assertEquals(listOf(2 to "stable", 1 to "stable"), owner.history(p.pack).map { it.version to it.channel })
    }

    @Test
    fun `secrets stay home and the owner sees what is not published yet`() = shared(
        mapOf("config/tweaks.toml" to "fov = 90\n", "config/auth-token.json" to "{\"token\":\"x\"}"),
    ) { p ->
        assertFalse(p.memberDir.resolve("config/auth-token.json").exists())
        val owner = p.owner.services.sharedInstances
        // The owner's status names the file that was kept out of the published version.
        assertEquals(listOf("config/auth-token.json"), assertIs<SharedStatus.Owner>(owner.status.value[p.pack]).leftOut)

        // Right after sharing, the owner's files match the latest publish, so there is no pending
        // difference.
        assertNull(owner.unpublished(p.pack))
        p.ownerDir.resolve("config/tweaks.toml").writeText("fov = 80\n")
        val diff = assertNotNull(owner.unpublished(p.pack))
        // updated holds pairs whose second element carries the changed file's path.
        assertEquals(listOf("config/tweaks.toml"), diff.updated.map { it.second.path })
        owner.publish(p.pack, "")
        // Publishing clears the pending difference.
        assertNull(owner.unpublished(p.pack))
    }

    @Test
    fun `the owner's server and required version reach the member, and only members' plays are counted`() = shared { p ->
        val owner = p.owner.services.sharedInstances
        val member = p.member.services.sharedInstances
        // The host is given in mixed case and comes back lowercased on the member's side.
        owner.setServerLink(p.pack, "Play.Example.net:25570")
        p.ownerDir.resolve("config/tweaks.toml").writeText("fov = 75\n")
        owner.publish(p.pack, "")
        // Setting the required version returns the updated share with that requirement.
        assertEquals(2, owner.setRequiredVersion(p.pack, 2).requiredVersion)

        val info = member.serverInfo(p.joined)
        assertEquals("play.example.net" to 25570, info.server?.host to info.server?.port)
        // The member is still on version 1 while version 2 is required, which the guard reports as
        // BEHIND.
        assertEquals(1 to 2, info.currentVersion to info.requiredVersion)
        assertEquals(VersionGuard.BEHIND, info.guard)

        // One crashed play from the member and one clean play from the owner are reported.
        member.reportPlay(p.joined, crashed = true)
        owner.reportPlay(p.pack, crashed = false)
        val stats = owner.analytics(p.pack, 7)
        // Only the member's session is counted: version 1 with one session and one crash.
        assertEquals(listOf(Triple(1, 1, 1)), stats.versions.map { Triple(it.version, it.sessions, it.crashes) })
        assertEquals(1, stats.members)
    }

    @Test
    fun `losing access, a revoke and leaving end a member's link as the server answers`() = shared { p ->
        val owner = p.owner.services.sharedInstances
        val member = p.member.services.sharedInstances

        // Friends-only, the member being no friend of the owner: the link stays, the status says no access.
        owner.setAccess(p.pack, "friends", emptyList(), allFriends = false)
        assertEquals(SharedStatus.Ended(SharedEnd.NO_ACCESS), member.check(p.joined, force = true))
        // Losing access leaves the local link without an ended marker, so it recovers once access
        // returns.
        assertNull(member.link(p.joined)?.ended)
        owner.setAccess(p.pack, "link", emptyList(), allFriends = false)
        assertEquals(SharedStatus.UpToDate(1), member.check(p.joined, force = true))

        // Revoked: remembered locally, no sync, live sync stops.
        owner.revoke(p.pack)
        assertNull(owner.link(p.pack))
        // The share code still reports as existing after the revoke.
        assertTrue(member.exists(p.code))
        assertEquals(SharedStatus.Ended(SharedEnd.REVOKED), member.check(p.joined, force = true))
        // Unlike losing access, a revoke is stored on the member's link as ended.
        assertEquals(SharedEnd.REVOKED, member.link(p.joined)?.ended)
        // Syncing an ended link fails with a user-facing error.
        assertFailsWith<UserFacingException> { member.sync(p.joined, SharedRules.SyncMode.KEEP_EXTRAS) }
        // Even a manual live-sync round is skipped once the link has ended.
        assertEquals(LiveOutcome.Skipped(LiveSkip.ENDED), p.member.services.liveSync.runOne(p.joined, LiveTrigger.MANUAL))

        // Leaving a share that is gone on the server still detaches locally.
        member.leave(p.joined)
        assertNull(member.link(p.joined))
        // An unknown code does not exist.
        assertFalse(member.exists("ZZZZZZZZZZ"))
    }

    @Test
    fun `friends-only access admits the owner's friend and refuses a stranger, public access admits anyone`() = twoLaunchers(root) { stubs, ana, ben ->
        befriend(ben, ana)
        val pack = ana.services.instances.create(NewInstance("Friends SMP", "1.20.1"))
        // Friends-only with allFriends true admits every friend of the owner.
        val code = ana.services.sharedInstances.share(pack.id, "friends", emptyList(), allFriends = true, listOf("config")).code
        assertEquals("Friends SMP", ben.services.sharedInstances.join(code).name)
        // A third account that is no friend of the owner is signed in and closed within this
        // block.
        SignedInLauncher(root.resolve("cy"), stubs, "cy@example.test").use { cy ->
            assertEquals("no_access", assertFailsWith<AllavelApiException> { cy.services.sharedInstances.join(code) }.code)
            ana.services.sharedInstances.setAccess(pack.id, "public", emptyList(), allFriends = false)
            // After switching to public access, the same code now lets the stranger join.
            assertEquals("Friends SMP", cy.services.sharedInstances.join(code).name)
        }
    }
}
