/*
 * Tests cloud sync between two launchers signed in to the same account, each with its own data
 * folder under a temporary directory and both talking to the same local stub services. devices
 * builds them with SignedInLauncher, turns on the cloud sync beta on both, runs the body in
 * runBlocking, and closes the launchers and then the stubs through use. Most tests call syncNow on
 * the devices in a set order and check its counts of uploaded, downloaded, offered, conflicts and
 * failed items, and then the local state left after restore or resolve. One test drives SyncClient
 * directly to check revision conflicts, and one checks what syncNow requires before it calls out.
 */
package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.ThemeMode
import com.allavel.launcher.core.settings.withBeta
import com.allavel.launcher.features.cloudsync.CloudSync
import com.allavel.launcher.features.cloudsync.CloudSyncStrings
import com.allavel.launcher.features.cloudsync.PutResult
import com.allavel.launcher.features.cloudsync.SyncClient
import com.allavel.launcher.features.cloudsync.SyncKind
import com.allavel.launcher.features.skins.SkinVariant
import com.allavel.launcher.features.skins.skins
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.Stubs
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** P10-10: cloud sync of one account across two devices (two data folders, one stand-in). */
class CloudSyncTest {
    /**
     * Holds the pc and laptop data folders and the skin image written by one test.
     */
    @TempDir
    lateinit var root: Path

    /** Two devices signed in to the same account, with the Cloud sync beta on. */
    private fun devices(block: suspend (pc: AppServices, laptop: AppServices) -> Unit): Unit = Stubs.start().use { stubs ->
        SignedInLauncher(root.resolve("pc"), stubs, "player@example.test").use { pc ->
            SignedInLauncher(root.resolve("laptop"), stubs, "player@example.test").use { laptop ->
                listOf(pc, laptop).forEach { it.services.settings.update { s -> s.withBeta(BetaFeature.CLOUD_SYNC, true) } }
                // The body runs only after both devices have the beta on, so syncNow does not fail
                // on it.
                runBlocking { block(pc.services, laptop.services) }
            }
        }
    }

    /**
     * CloudSync.of is asked for the services' sync on each use.
     */
    private val AppServices.cloud: CloudSync get() = CloudSync.of(this)

    @Test
    fun `an instance synced on one device is restored on another`() = devices { pc, laptop ->
        val survival = pc.instances.create(NewInstance("Survival", "1.20.1"))
        // The first sync from the pc uploads at least the new instance and the settings, with no
        // conflicts or failures.
        val up = pc.cloud.syncNow()
        assertEquals(0, up.conflicts)
        assertEquals(0, up.failed)
        assertTrue(up.uploaded >= 2, "instance and settings are uploaded: $up")

        // The other device is offered the cloud instance, never given it unasked.
        assertEquals(1, laptop.cloud.syncNow().offered)
        // The laptop is offered the instance but does not create it locally until restore is
        // called.
        assertTrue(laptop.instances.state.value.instances.isEmpty())
        val remote = laptop.cloud.remoteInstances().single()
        assertEquals(survival.id, remote.key)

        // restore returns the new local id and a list of skipped items; afterwards the instance is
        // no longer listed as remote, and the next sync offers nothing and reports no conflict.
        val (id, skipped) = laptop.cloud.restore(remote.key)
        assertTrue(skipped.isEmpty())
        val restored = laptop.instances.require(id)
        assertEquals("Survival" to "1.20.1", restored.name to restored.minecraftVersion)
        assertTrue(laptop.cloud.remoteInstances().isEmpty())
        val again = laptop.cloud.syncNow()
        assertEquals(0 to 0, again.conflicts to again.offered)
    }

    /** P10-10: a skin saved to the library on one device is added to the other's library by sync. */
    @Test
    fun `a library skin saved on one device appears on the other`() = devices { pc, laptop ->
        val png = root.resolve("steve.png")
        // A blank 64 by 64 ARGB PNG is enough to add as a skin file.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile())
        pc.skins.addFile(png, "Steve", SkinVariant.CLASSIC)
        // The library updates asynchronously, so the test waits up to 10 seconds for its state to
        // hold a skin.
        val skin = withTimeout(10_000) { pc.skins.library.state.first { it.skins.isNotEmpty() } }.skins.single()
        assertEquals(0, pc.cloud.syncNow().failed)

        val down = laptop.cloud.syncNow()
        // Unlike instances, the skin is downloaded straight into the library rather than offered.
        assertEquals(listOf(1, 0, 0), listOf(down.downloaded, down.offered, down.failed))
        val copy = laptop.skins.library.findById(skin.id)!!
        assertEquals("Steve" to SkinVariant.CLASSIC, copy.name to copy.variant)
    }

    @Test
    fun `a settings conflict is reported, not picked, and resolved with the cloud's copy`() = devices { pc, laptop ->
        pc.cloud.syncNow()
        assertEquals(0, laptop.cloud.syncNow().conflicts)

        pc.settings.update { it.copy(themeMode = ThemeMode.DARK) }
        assertEquals(1, pc.cloud.syncNow().uploaded)
        laptop.settings.update { it.copy(themeMode = ThemeMode.LIGHT) }
        // The laptop also changed the setting, so the sync reports a conflict and keeps its own
        // LIGHT theme instead of choosing.
        assertEquals(1, laptop.cloud.syncNow().conflicts)
        assertEquals(ThemeMode.LIGHT, laptop.settings.current.themeMode)
        val conflict = laptop.cloud.state.value.conflicts.single()
        assertEquals(SyncKind.SETTINGS.id to CloudSync.SETTINGS_KEY, conflict.kind to conflict.key)

        // Choosing the cloud's copy applies the pc's DARK theme and clears the conflict, so the
        // next sync has nothing to move.
        laptop.cloud.resolve(conflict, useThisPc = false)
        assertEquals(ThemeMode.DARK, laptop.settings.current.themeMode)
        assertTrue(laptop.cloud.state.value.conflicts.isEmpty())
        val after = laptop.cloud.syncNow()
        assertEquals(listOf(0, 0, 0), listOf(after.uploaded, after.downloaded, after.conflicts))
    }

    @Test
    fun `keeping this device's copy overwrites the cloud and reaches the other device`() = devices { pc, laptop ->
        pc.cloud.syncNow()
        laptop.cloud.syncNow()
        pc.settings.update { it.copy(themeMode = ThemeMode.DARK) }
        pc.cloud.syncNow()
        laptop.settings.update { it.copy(themeMode = ThemeMode.LIGHT) }
        laptop.cloud.syncNow()

        // Keeping this device's copy writes the laptop's LIGHT theme to the cloud.
        laptop.cloud.resolve(laptop.cloud.state.value.conflicts.single(), useThisPc = true)
        // The pc changed nothing since its last sync, so the cloud's newer copy is applied there silently.
        assertEquals(1, pc.cloud.syncNow().downloaded)
        assertEquals(ThemeMode.LIGHT, pc.settings.current.themeMode)
    }

    @Test
    fun `an instance deleted on a device is not brought back by sync`() = devices { pc, laptop ->
        pc.instances.create(NewInstance("Skyblock", "1.20.1"))
        pc.cloud.syncNow()
        // As on screen: a sync binds this device to the account, then the offered instance is restored.
        assertEquals(1, laptop.cloud.syncNow().offered)
        // The restored instance is deleted locally right away.
        val (id, _) = laptop.cloud.restore(laptop.cloud.remoteInstances().single().key)
        laptop.instances.delete(id)

        // The deleted instance is neither downloaded nor offered again.
        val after = laptop.cloud.syncNow()
        assertEquals(listOf(0, 0, 0), listOf(after.downloaded, after.offered, after.conflicts))
        assertTrue(laptop.instances.state.value.instances.isEmpty())
    }

    @Test
    fun `a write against a stale revision comes back as a conflict with the cloud's copy`() = devices { pc, _ ->
        val client = SyncClient(pc.http, pc.endpoints.allavelApi)
        val token = pc.allavel.accessToken()
        // A put based on revision 0 creates the item; a second put also based on 0 is refused as a
        // conflict that returns the item's current revision.
        val first = assertIs<PutResult.Ok>(client.put(token, SyncKind.SETTINGS, "launcher", """{"a":1}""", 0, "pc")).item
        assertEquals(first.revision, assertIs<PutResult.Conflict>(client.put(token, SyncKind.SETTINGS, "launcher", """{"a":2}""", 0, "pc")).current?.revision)
        // A put based on the first revision succeeds; repeating a put based on that now stale
        // revision conflicts and returns the second revision.
        val second = assertIs<PutResult.Ok>(client.put(token, SyncKind.SETTINGS, "launcher", """{"a":2}""", first.revision, "pc")).item
        assertEquals(second.revision, assertIs<PutResult.Conflict>(client.put(token, SyncKind.SETTINGS, "launcher", """{"a":3}""", first.revision, "pc")).current?.revision)
        // The stored value and revision are those of the last successful write.
        assertEquals("""{"a":2}""" to second.revision, client.get(token, SyncKind.SETTINGS, "launcher"))
    }

    @Test
    fun `sync needs the beta and an account before it calls out`() {
        // No stubs are started here, and the checks must fail before any call leaves the launcher.
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            runBlocking {
                // With the beta off, syncNow fails with the betaOff message, compared in English.
                val off = assertFailsWith<UserFacingException> { services.cloud.syncNow() }
                assertEquals(UiText.of(CloudSyncStrings.betaOff).resolve(Language.EN), off.message)
                services.settings.update { it.withBeta(BetaFeature.CLOUD_SYNC, true) }
                // With the beta on but nobody signed in, it fails with the signInFirst message
                // instead.
                val signedOut = assertFailsWith<UserFacingException> { services.cloud.syncNow() }
                assertEquals(UiText.of(CloudSyncStrings.signInFirst).resolve(Language.EN), signedOut.message)
            }
        } finally {
            services.close()
        }
    }
}
