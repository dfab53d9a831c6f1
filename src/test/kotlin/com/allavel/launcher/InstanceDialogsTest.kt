/*
 * Checks lite mode end to end on real services over a temporary data folder, with the stub servers
 * running for the services' whole lifetime. The test lays out a Fabric instance with two
 * hand-built mod jars and an options.txt, then enables lite mode. The ambientsounds jar must leave
 * the mods folder while lithium stays, and renderDistance and particles must change while fov does
 * not. Disabling lite mode must bring back both the jar and the exact original file text.
 */
package com.allavel.launcher

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.modsets.liteMode
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.Stubs
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * What the instance page's dialogs and sections do that no other test class covers, through the services they call.
 */
class InstanceDialogsTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `P5-08 lite mode turns a heavy mod off and lowers the video settings, and turning it off puts both back`(): Unit =
        Stubs.start().use { _ ->
            val services = AppServices(LauncherPaths(root).ensureCreated())
            try {
                val instance = services.instances.create(NewInstance("Slow PC", "1.20.1", LoaderType.FABRIC, "0.15.0"))
                val mods = services.content.folder(instance.id, ContentKind.MODS).createDirectories()
                for (id in listOf("ambientsounds", "lithium")) {
                    ZipOutputStream(Files.newOutputStream(mods.resolve("$id.jar"))).use { zip ->
                        zip.putNextEntry(ZipEntry("fabric.mod.json"))
                        zip.write("""{"schemaVersion":1,"id":"$id","version":"1.0.0","name":"$id"}""".toByteArray())
                    }
                }
                val options = services.instances.gameDir(instance.id).resolve("options.txt")
                // Three lines with known values so the rewrite can be compared as text: 16 becomes
                // 8, 0 becomes 2, and fov is left alone.
                options.writeText("renderDistance:16\nparticles:0\nfov:0.5\n")
                val lite = services.liteMode

                val on = lite.enable(instance.id)
                assertEquals(listOf("ambientsounds.jar"), on.disabledMods)
                assertEquals("renderDistance:8\nparticles:2\nfov:0.5\n", options.readText())
                assertFalse(mods.resolve("ambientsounds.jar").exists())
                assertTrue(mods.resolve("lithium.jar").exists())

                lite.disable(instance.id)
                // After disable the state reports lite mode off.
                assertFalse(lite.state(instance.id).on)
                assertEquals("renderDistance:16\nparticles:0\nfov:0.5\n", options.readText())
                assertTrue(mods.resolve("ambientsounds.jar").exists())
            } finally {
                // Closed inside the stubs block, so the services shut down before the servers
                // stop.
                services.close()
            }
        }
}
