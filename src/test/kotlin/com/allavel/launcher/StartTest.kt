/*
 * Checks that one data folder is held by one running launcher at a time, and the
 * `--list-instances` command-line listing. SingleInstance.acquire either becomes the primary and
 * can listen for later starts, or forwards its arguments to the primary and returns Forwarded. The
 * listing tests call InstanceListing.runIfRequested through the list helper, which captures its
 * output streams and exit code.
 */
package com.allavel.launcher

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.features.library.InstanceListing
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstancesFile
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** P1-01 (one launcher per data folder) and P1-02 (`--list-instances`). */
class StartTest {
    /**
     * A fresh folder per test, so no lock or instances.json is left from another test.
     */
    @TempDir
    lateinit var root: Path

    @Test
    fun `a second start forwards its arguments to the running launcher`() {
        // The second acquire below on the same root can only forward because this primary still
        // holds the folder.
        val first = assertIs<SingleInstance.Result.Primary>(SingleInstance.acquire(root, emptyList()))
        // The listener is called off the test thread, so a blocking queue hands the forwarded
        // arguments back.
        val received = LinkedBlockingQueue<List<String>>()
        first.instance.listen { received.put(it) }
        try {
            val args = listOf("--url", "allavel://open/settings")
            assertEquals(SingleInstance.Result.Forwarded, SingleInstance.acquire(root, args))
            // poll waits up to five seconds and returns null if nothing arrives, which fails the
            // comparison instead of hanging.
            assertEquals(args, received.poll(5, TimeUnit.SECONDS))
        } finally {
            // Closing the primary releases the folder; the acquire after the try relies on that.
            first.instance.close()
        }
        // Once the first has closed, the next start is the primary again.
        assertIs<SingleInstance.Result.Primary>(SingleInstance.acquire(root, emptyList())).instance.close()
    }

    /**
     * Returns the exit code, standard output and standard error; a null code means the arguments
     * were not a listing request and nothing was run.
     */
    private fun list(vararg args: String): Triple<Int?, String, String> {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val code = InstanceListing.runIfRequested(args.toList(), root, PrintStream(out, true), PrintStream(err, true))
        return Triple(code, out.toString(), err.toString())
    }

    @Test
    fun `listing needs no settings file, creates no folders and takes only its exact forms`() {
        // COMMAND_LINE is not in BetaFeature.BETA, so it is on without settings.json.
        assertEquals(0 to "", list("--list-instances").let { it.first to it.second })
        // The listing must not create the data folder's layout, so the empty temporary folder
        // stays empty.
        assertTrue(root.listDirectoryEntries().isEmpty())
        // Only the exact forms count: `--json` first, or an extra argument after `--json`, give
        // null and no listing.
        assertEquals(null, list("--json", "--list-instances").first)
        assertEquals(null, list("--list-instances", "--json", "x").first)
    }

    @Test
    fun `listing prints the instances of the data folder as lines or json`() {
        val instances = listOf(
            Instance(id = "a", name = "Tab\tName", minecraftVersion = "1.21.1", createdAt = 1),
            Instance(id = "b", name = "Second", minecraftVersion = "1.20.4", createdAt = 2),
        )
        root.resolve("instances.json").writeText(launcherJson.encodeToString(InstancesFile(instances = instances)))
        val (code, out) = list("--list-instances")
        assertEquals(0, code)
        // Each row is id, name, Minecraft version and loader, tab-separated; the tab inside
        // "Tab\tName" is printed as a space so every row keeps four fields, and the loader is
        // vanilla when none was set.
        assertEquals("a\tTab Name\t1.21.1\tvanilla\nb\tSecond\t1.20.4\tvanilla\n", out)
        val json = list("--list-instances", "--json").second
        // The json form decodes as a list of InstanceListing.Row, in the same order as the file.
        assertEquals(listOf("a", "b"), launcherJson.decodeFromString<List<InstanceListing.Row>>(json).map { it.id })
    }

    @Test
    fun `a corrupt registry fails the listing`() {
        Files.writeString(root.resolve("instances.json"), "{ not json")
        val (code, out, err) = list("--list-instances")
        // A registry that cannot be parsed gives exit code 1, no partial listing on standard
        // output and a message on standard error.
        assertEquals(1, code)
        assertEquals("", out)
        assertTrue(err.isNotBlank())
    }
}
