package com.allavel.launcher

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.testlab.SafeUpdateResult
import com.allavel.launcher.features.testlab.bisect.BisectEngine
import com.allavel.launcher.features.testlab.bisect.BisectResult
import com.allavel.launcher.features.testlab.bisect.ModGraph
import com.allavel.launcher.features.testlab.bisect.ModNode
import com.allavel.launcher.features.testlab.bisect.Verdict
import com.allavel.launcher.features.testlab.matrix.MatrixTarget
import com.allavel.launcher.features.testlab.matrix.MatrixVerdict
import com.allavel.launcher.features.testlab.matrix.PackTestMatrix
import com.allavel.launcher.features.testlab.testLab
import com.allavel.launcher.features.testlab.upgrade.MissingPolicy
import com.allavel.launcher.features.testlab.upgrade.MissingReason
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.LoaderType
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.StubServer
import com.allavel.stubs.Stubs
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * P7-05..P7-07: Test Lab's safe update, crash bisect, version upgrade and test matrix, through `services.testLab`
 * with content from the Modrinth stand-in. The game is not launched: Test Lab's own seam for one test launch
 * ([TestLab.step]) is given [Judge], which decides each launch from the mods enabled in the tested copy, so these
 * tests check the rules the jobs rest on (what is cloned, tested, applied, bisected and discarded).
 */
class TestLabTest {
    @TempDir
    lateinit var root: Path

    @AfterTest
    fun clearAccount() {
        System.clearProperty(OFFLINE)
    }

    /** A test launch's outcome: crashes while a jar named in [crashers] is enabled; [during] runs while "playing". */
    private class Judge(val services: AppServices, val crashers: Set<String>, val during: () -> Unit = {}) : TestLaunchStep {
        val tested = mutableListOf<String>()
        override suspend fun test(instance: Instance, onStatus: (TestLaunchStatus) -> Unit): TestOutcome {
            tested += instance.id
            onStatus(TestLaunchStatus.Running(0))
            during()
            val mods = services.instances.gameDir(instance.id).resolve("mods")
            val enabled = if (Files.isDirectory(mods)) Files.list(mods).use { s -> s.map { it.fileName.toString() }.toList() } else emptyList()
            return if (enabled.any { it in crashers }) TestOutcome.Crashed("Exception in mod", null, -1, null) else TestOutcome.Reached(1_000, null)
        }
    }

    private fun <T> run(block: suspend (StubServer, AppServices) -> T): T {
        val stubs = Stubs.start()
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            return runBlocking { block(stubs, services) }
        } finally {
            services.close()
            stubs.close()
        }
    }

    private fun fabric(services: AppServices, name: String) =
        services.instances.create(NewInstance(name, "1.20.1", LoaderType.FABRIC, "0.15.0"))

    private suspend fun installFromModrinth(services: AppServices, instance: Instance, projectId: String) {
        val root = services.content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, projectId, null)
        val plan = services.content.plan(instance, ProjectType.MOD, root, InstallTarget.Folder(ContentKind.MODS))
        services.content.apply(services.content.requireComplete(plan, instance))
    }

    private fun jars(services: AppServices, instance: Instance): Set<String> =
        Files.list(services.instances.gameDir(instance.id).resolve("mods")).use { s -> s.map { it.fileName.toString() }.toList() }.toSet()

    private fun handJar(services: AppServices, instance: Instance, id: String, vararg depends: String) {
        val dir = Files.createDirectories(services.instances.gameDir(instance.id).resolve("mods"))
        ZipOutputStream(Files.newOutputStream(dir.resolve("$id.jar"))).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            val deps = depends.joinToString(",") { "\"$it\":\"*\"" }
            z.write("""{"schemaVersion":1,"id":"$id","name":"$id","version":"1.0","depends":{$deps}}""".toByteArray())
        }
    }

    @Test
    fun `P7-05 an update is applied only after its test copy passes, and a crash, a failed launch or a conflict leave the instance alone`() {
        run { stubs, services ->
            val modrinth = ModrinthApi.of(stubs)
            val sodium = modrinth.publish("sodium", "Sodium")
            val lava = modrinth.publish("lava", "Lava")
            modrinth.release("sodium", "0.5.0", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("lava", "1.0", listOf("1.20.1"), listOf("fabric"))
            val instance = fabric(services, "Modded")
            installFromModrinth(services, instance, sodium.id)
            installFromModrinth(services, instance, lava.id)
            modrinth.release("sodium", "0.5.1", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("lava", "1.1", listOf("1.20.1"), listOf("fabric"))
            val updates = services.content.checkUpdates(instance)
            assertEquals(setOf("0.5.1", "1.1"), updates.map { it.latest.versionNumber }.toSet())
            fun update(slug: String) = updates.filter { it.file.baseName.startsWith(slug) }

            val lab = services.testLab
            assertFailsWith<UserFacingException> { lab.safeContentUpdate(instance, update("sodium")) }
            assertTrue(lab.safeUpdates.value.isEmpty())
            System.setProperty(OFFLINE, "true")

            lab.step = Judge(services, setOf("lava-1.1.jar"))
            lab.safeContentUpdate(instance, update("sodium")).join()
            assertIs<SafeUpdateResult.Applied>(lab.safeUpdates.value.getValue(instance.id).result)
            assertEquals(setOf("sodium-0.5.1.jar", "lava-1.0.jar"), jars(services, instance))

            lab.safeContentUpdate(instance, update("lava")).join()
            assertIs<SafeUpdateResult.Rejected>(lab.safeUpdates.value.getValue(instance.id).result)
            assertEquals(setOf("sodium-0.5.1.jar", "lava-1.0.jar"), jars(services, instance))

            lab.step = object : TestLaunchStep {
                override suspend fun test(instance: Instance, onStatus: (TestLaunchStatus) -> Unit) =
                    TestOutcome.Failed(UiText.Raw("Java could not be prepared"), null)
            }
            lab.safeContentUpdate(instance, update("lava")).join()
            assertIs<SafeUpdateResult.NotTested>(lab.safeUpdates.value.getValue(instance.id).result)

            // The player changes the real jar while the copy is tested: the update is not forced over it.
            val real = services.instances.gameDir(instance.id).resolve("mods/lava-1.0.jar")
            lab.step = Judge(services, emptySet()) { Files.write(real, byteArrayOf(1, 2, 3)) }
            lab.safeContentUpdate(instance, update("lava")).join()
            val conflict = assertIs<SafeUpdateResult.Conflict>(lab.safeUpdates.value.getValue(instance.id).result)
            assertTrue("mods/lava-1.0.jar" in conflict.paths, conflict.paths.toString())
            assertEquals(3L, Files.size(real))
            assertFalse(lab.safeUpdates.value.getValue(instance.id).running)
        }
    }

    @Test
    fun `P7-06 crash bisect finds the mod that crashes on throwaway copies and disables it in the instance`() {
        run { _, services ->
            val instance = fabric(services, "Crashing")
            handJar(services, instance, "core")
            handJar(services, instance, "addon", "core")
            for (id in listOf("maps", "lava", "shaders", "sounds", "tweaks")) handJar(services, instance, id)
            val lab = services.testLab
            assertFailsWith<UserFacingException> { lab.startBisect(instance) }
            System.setProperty(OFFLINE, "true")

            val judge = Judge(services, setOf("lava.jar"))
            lab.step = judge
            val plan = lab.bisect().plan(instance)
            assertEquals(setOf("core.jar"), plan.graph.deps("addon.jar"))
            lab.startBisect(instance).join()
            val found = assertIs<BisectResult.Found>(lab.bisects.value.getValue(instance.id).report?.result)
            assertEquals(listOf("lava.jar"), found.culprits)
            assertTrue(judge.tested.none { it == instance.id } && judge.tested.none { Files.exists(services.instances.gameDir(it)) })
            assertEquals(7, jars(services, instance).count { it.endsWith(".jar") })

            assertEquals(1, lab.disableInReal(instance.id, found.culprits))
            assertEquals(6, jars(services, instance).count { it.endsWith(".jar") })
        }
    }

    @Test
    fun `P7-06 the bisect engine needs a reproducible mod-related crash and isolates a pair that only crashes together`() = runBlocking {
        val graph = ModGraph(listOf("a", "b", "c", "d", "e", "f", "lib").map { k ->
            ModNode(k, k, setOf(k), if (k == "e") setOf("lib") else emptySet())
        })
        assertEquals(setOf("e", "lib"), graph.closure(listOf("e")))
        assertFalse("lib" in graph.units)
        fun crashesWith(vararg keys: String) = BisectEngine(graph, { trial ->
            Verdict(keys.all { it in graph.closure(trial) })
        })
        val pair = assertIs<BisectResult.Found>(crashesWith("b", "e").run())
        assertEquals(listOf("b", "e"), pair.culprits.sorted())
        assertIs<BisectResult.NotReproduced>(BisectEngine(graph, { Verdict(false) }).run())
        assertIs<BisectResult.NotModRelated>(BisectEngine(graph, { Verdict(true) }).run())
    }

    @Test
    fun `P7-07 an upgrade check sorts mods into compatible and missing, builds the upgraded copy, and the matrix tests targets`() {
        run { stubs, services ->
            val modrinth = ModrinthApi.of(stubs)
            val sodium = modrinth.publish("sodium", "Sodium")
            val old = modrinth.publish("oldmod", "Old Mod")
            modrinth.release("sodium", "0.5.0", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("sodium", "0.5.5", listOf("1.20.4"), listOf("fabric"))
            modrinth.release("oldmod", "1.0", listOf("1.20.1"), listOf("fabric"))
            val instance = fabric(services, "Modded")
            installFromModrinth(services, instance, sodium.id)
            installFromModrinth(services, instance, old.id)
            Files.createDirectories(services.instances.gameDir(instance.id).resolve("saves/Alpha")).resolve("level.dat").let { Files.write(it, byteArrayOf(0)) }

            val lab = services.testLab
            val check = lab.upgrade.check(instance, "1.20.4", "0.15.0")
            assertEquals(listOf("Sodium"), check.compatible.map { it.title })
            assertEquals(listOf("Old Mod" to MissingReason.NO_VERSION), check.missing.map { it.title to it.missing })
            lab.startUpgrade(instance, check, "Modded 1.20.4", MissingPolicy.LEAVE_OUT, copyWorlds = true).join()
            val result = lab.upgrades.value.getValue(instance.id).result!!
            assertEquals("1.20.4" to 1, result.instance.minecraftVersion to result.leftOut)
            val newDir = services.instances.gameDir(result.instance.id)
            assertEquals(setOf("sodium-0.5.5.jar"), jars(services, result.instance))
            assertTrue(Files.exists(newDir.resolve("saves/Alpha/level.dat")))
            assertEquals(setOf("sodium-0.5.0.jar", "oldmod-1.0.jar"), jars(services, instance))

            System.setProperty(OFFLINE, "true")
            lab.step = Judge(services, setOf("oldmod-1.0.jar"))
            val targets = PackTestMatrix.targets(instance, listOf("1.20.1", "1.20.4"), listOf(LoaderType.VANILLA, LoaderType.FABRIC))
            assertEquals(listOf(LoaderType.FABRIC, LoaderType.FABRIC, LoaderType.VANILLA, LoaderType.VANILLA), targets.map { it.loader })
            assertFailsWith<IllegalArgumentException> { lab.startMatrix(instance, List(13) { targets[0] }) }
            lab.startMatrix(instance, listOf(MatrixTarget("1.20.1", LoaderType.FABRIC), MatrixTarget("1.20.4", LoaderType.VANILLA))).join()
            val matrix = lab.matrices.value.getValue(instance.id)
            assertTrue(matrix.done)
            assertEquals(listOf(MatrixVerdict.CRASHED, MatrixVerdict.PASSED), matrix.rows.map { it.verdict })
        }
    }

    private companion object {
        /** Test Lab's offline test account switch (used when no Microsoft account is signed in). */
        const val OFFLINE = "allavel.test.offline"
    }
}
