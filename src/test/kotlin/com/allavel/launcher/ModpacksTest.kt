/*
 * Builds modpack archives on disk and in memory (.mrpack zips, a CurseForge manifest zip and a
 * hand-packed .enzpack) and drives them through the launcher's import, export, share, update,
 * drop-install, changelog and art services, then checks the files that land in each instance's
 * game directory. Every test goes through run, which starts the stub server and a fresh
 * AppServices rooted in the per-test temporary directory, and closes both afterwards. The helpers
 * jar, index, mrpack and overridesPack compose the archives. import previews and then installs,
 * and it finds the new instance by comparing instance ids before and after. ModrinthApi and
 * CurseForgeProxy publish projects and files on the stub server before the services are asked to
 * fetch them.
 */
package com.allavel.launcher

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.withBeta
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.curseforge.pack.CfPackFormat
import com.allavel.launcher.features.curseforge.pack.PackImport
import com.allavel.launcher.features.dropinstall.DropChoice
import com.allavel.launcher.features.dropinstall.DropInstallService
import com.allavel.launcher.features.dropinstall.DropKind
import com.allavel.launcher.features.library.ModpackArt
import com.allavel.launcher.features.modpacks.PendingImport
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.mrpack.PackMeta
import com.allavel.launcher.features.modpacks.share.ShareClient
import com.allavel.launcher.features.modpacks.update.PackCheck
import com.allavel.launcher.features.modpacks.update.modpackUpdates
import com.allavel.launcher.features.packauthor.PackReleases
import com.allavel.launcher.features.packauthor.PackSide
import com.allavel.launcher.features.packauthor.PackSources
import com.allavel.launcher.features.packchanges.PackChangeRecorder
import com.allavel.launcher.features.packchanges.PackEntry
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.CurseForgeProxy
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.ShareApi
import com.allavel.stubs.StubServer
import com.allavel.stubs.Stubs
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.tukaani.xz.FinishableWrapperOutputStream
import org.tukaani.xz.LZMA2Options
import org.junit.jupiter.api.io.TempDir

/**
 * P6-01..P6-03: modpack files built by the tests, imported, exported and shared through the services the Modpacks
 * section and the instance Export use, against the Modrinth, account and share stand-ins.
 */
class ModpacksTest {
    /**
     * JUnit injects a fresh directory for each test, so the data folder, built packs and the
     * Downloads folder never carry over between tests; one test shadows this name with a local
     * val.
     */
    @TempDir
    lateinit var root: Path

    /** Runs [block] with the stand-ins and the services; Unit, so JUnit sees every test that uses it. */
    private fun run(block: suspend (StubServer, AppServices) -> Unit) {
        // The stub server starts before AppServices is built. The finally closes services first
        // and stubs last, even when an assertion inside block throws.
        val stubs = Stubs.start()
        // Launcher data goes under root/data, apart from the pack files that the tests write
        // directly under root.
        val services = AppServices(LauncherPaths(root.resolve("data")).ensureCreated())
        try {
            // runBlocking lets test bodies call suspending service methods while JUnit sees an
            // ordinary blocking method.
            runBlocking { block(stubs, services) }
        } finally {
            services.close()
            stubs.close()
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and a negative Byte such as -1 formats as "ff".
     * A SHA-256 therefore gives 64 characters and a SHA-1 gives 40, the forms compared with the
     * stub's hashes.
     */
    private fun hex(algorithm: String, bytes: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Returns an in-memory zip holding only fabric.mod.json; for example, jar("ownmod") contains
     * {"schemaVersion":1,"id":"ownmod","version":"1.0"}. Tests compare read-back bytes against the
     * array returned here, so each archive is built once and kept, as ownJar is.
     */
    private fun jar(id: String, version: String = "1.0"): ByteArray = java.io.ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            z.write("""{"schemaVersion":1,"id":"$id","version":"$version"}""".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    /** A `.mrpack` with [index] and the zip entries in [entries]. */
    private fun mrpack(name: String, index: String, entries: Map<String, ByteArray>): Path {
        // The pack is written directly under root with the given name, so two calls with the same
        // name overwrite each other. The index entry is always first, followed by the entries in
        // the map's iteration order.
        val file = root.resolve(name)
        ZipOutputStream(Files.newOutputStream(file)).use { z ->
            z.putNextEntry(ZipEntry("modrinth.index.json")); z.write(index.toByteArray()); z.closeEntry()
            for ((entry, bytes) in entries) { z.putNextEntry(ZipEntry(entry)); z.write(bytes); z.closeEntry() }
        }
        return file
    }

    /**
     * The dependencies always pin minecraft 1.20.1 and fabric-loader 0.15.0, which is where the
     * tests' expected version and FABRIC loader come from. files is spliced in as raw text, so
     * callers pass already-formed JSON objects separated by commas.
     */
    private fun index(name: String, files: String = "", version: String = "1.0.0") =
        """{"formatVersion":1,"game":"minecraft","versionId":"$version","name":"$name","files":[$files],
           "dependencies":{"minecraft":"1.20.1","fabric-loader":"0.15.0"}}"""

    /**
     * Built once per test instance and shared by packs, export setup and assertions, which all
     * compare against this same array.
     */
    private val ownJar = jar("ownmod")

    /** A pack whose mod and config come as overrides, with a client-only and a server-only file, and the [files] it downloads. */
    private fun overridesPack(name: String = "Sky Pack", files: String = "") = mrpack(
        "sky.mrpack", index(name, files),
        mapOf(
            "overrides/mods/ownmod-1.0.jar" to ownJar,
            "overrides/config/ownmod.toml" to "speed = 3\n".toByteArray(),
            "client-overrides/options.txt" to "fov:90\n".toByteArray(),
            "server-overrides/server.properties" to "motd=x\n".toByteArray(),
        ),
    )

    /** What the Import drop zone does: preview the file, then install it; returns the new instance. */
    private suspend fun import(services: AppServices, file: Path): Instance {
        // Ids are taken before installing so the new instance can be found afterwards; single
        // throws if the install created no instance or more than one.
        val before = services.instances.instances.map { it.id }.toSet()
        // The same PendingImport value goes to both preview and install, as the import prompt
        // passes it.
        val pending = PendingImport.LocalFile(file)
        val preview = services.modpacks.preview(pending)
        // install returns a job, and join waits for downloads and overrides to finish before the
        // game directory is read.
        services.modpacks.install(pending, preview).join()
        return services.instances.instances.single { it.id !in before }
    }

    @Test
    fun `P6-01 an mrpack imports into a new instance with its loader, downloads and overrides`() = run { stubs, services ->
        val core = ModrinthApi.of(stubs).run { publish("corelib", "Core Lib"); release("corelib", "1.0", listOf("1.20.1"), listOf("fabric")) }
        // corelib is listed as a download with sha1, sha512 and exact size, while the pack's own
        // mod arrives through overrides, so both routes into mods/ are exercised.
        val file = overridesPack(files = """{"path":"mods/${core.fileName}","hashes":{"sha1":"${core.sha1}","sha512":"${core.sha512}"},"downloads":["${core.url}"],"fileSize":${core.bytes.size}}""")
        val preview = services.modpacks.preview(PendingImport.LocalFile(file))
        // The loader comes from the index's fabric-loader dependency and is known at preview,
        // before anything is installed.
        assertEquals("Sky Pack" to LoaderType.FABRIC, preview.name to preview.loader)

        val instance = import(services, file)
        assertEquals(Triple("Sky Pack", "1.20.1", LoaderType.FABRIC), Triple(instance.name, instance.minecraftVersion, instance.loader))
        val dir = services.instances.gameDir(instance.id)
        assertTrue(Files.readAllBytes(dir.resolve("mods/ownmod-1.0.jar")).contentEquals(ownJar))
        // The downloaded file must equal the stub release byte for byte.
        assertTrue(Files.readAllBytes(dir.resolve("mods/${core.fileName}")).contentEquals(core.bytes))
        assertEquals("speed = 3\n", dir.resolve("config/ownmod.toml").readText())
        // client-overrides are placed at the game directory root, the same as overrides.
        assertEquals("fov:90\n", dir.resolve("options.txt").readText())
        // server-overrides are not applied to this instance.
        assertFalse(dir.resolve("server.properties").exists())
    }

    /** P6-01: a CurseForge zip made by hand: CDN files are planned as downloads, others wait for the user's Downloads folder. */
    @Test
    fun `P6-01 a CurseForge zip imports, its off-CDN mod picked up from the Downloads folder`() = run { stubs, services ->
        val cf = CurseForgeProxy.of(stubs)
        // Two mods are registered. corelib's file gets an explicit url on an .invalid host, and
        // cdnlib's file takes the proxy's default url.
        cf.addMod("corelib", "Core Lib"); cf.addMod("cdnlib", "Cdn Lib")
        val manual = cf.addFile("corelib", "1.0", listOf("1.20.1", "Fabric"), url = "https://files.example.invalid/corelib-1.0.jar")
        val cdn = cf.addFile("cdnlib", "1.0", listOf("1.20.1", "Fabric"))
        // Writes a manifest that names each file by projectID and fileID, with a Fabric loader
        // entry and one config override. The last entry is not closed explicitly; closing the
        // stream in use finishes it.
        fun zip(name: String, vararg files: CurseForgeProxy.File) = root.resolve(name).also { f ->
            ZipOutputStream(Files.newOutputStream(f)).use { z ->
                z.putNextEntry(ZipEntry("manifest.json"))
                z.write("""{"manifestType":"minecraftModpack","manifestVersion":1,"name":"Forge Sky","version":"1.0",
                    "minecraft":{"version":"1.20.1","modLoaders":[{"id":"fabric-0.15.0","primary":true}]},
                    "files":[${files.joinToString { """{"projectID":${it.mod.id},"fileID":${it.id},"required":true}""" }}]}""".toByteArray())
                z.putNextEntry(ZipEntry("overrides/config/core.toml")); z.write("a = 1\n".toByteArray())
            }
        }
        // plan works out the install without performing it. With cdn and manual passed, downloads
        // holds only cdn.url, and manual lists only corelib's file name.
        val plan = services.curseforge.packFormat.plan(zip("mixed.zip", cdn, manual)) {}
        assertEquals(listOf(cdn.url), plan.downloads.map { it.url })
        assertEquals(listOf(manual.fileName), plan.manual!!.files.map { it.fileName })

        // Import routes the zip to the CurseForge confirm dialog, whose Install starts the pack.
        val pack = zip("sky.zip", cdn, manual)
        // route hands the zip to the CurseForge flow, which parks it in pendingLocal for the
        // confirm dialog instead of installing it.
        PackImport.route(services, pack)
        assertEquals(pack, services.curseforge.pendingLocal.value)
        assertEquals("Forge Sky", CfPackFormat.read(pack).name)
        // installLocal returns the running job without waiting, so the test can answer the manual
        // request while the install waits on it.
        val job = services.curseforge.installLocal(pack)
        // Waits up to 60 seconds for the first non-empty list of manual requests; single asserts
        // that exactly one is open.
        val request = withTimeout(60_000) { services.curseforge.manualRequests.first { it.isNotEmpty() } }.single()
        val downloads = Files.createDirectories(root.resolve("Downloads"))
        // The file is placed only once the request exists. scanDownloads then returns 1, meaning
        // it matched the one expected file in that folder.
        Files.write(downloads.resolve(manual.fileName), manual.bytes)
        assertEquals(1, request.scanDownloads(downloads))
        // complete lets the install continue, and the job is joined only after that call.
        request.complete()
        job.join()
        // single holds because this test creates no other instance.
        val dir = services.instances.gameDir(services.instances.instances.single().id)
        assertTrue(Files.readAllBytes(dir.resolve("mods/${manual.fileName}")).contentEquals(manual.bytes))
        assertTrue(Files.readAllBytes(dir.resolve("mods/${cdn.fileName}")).contentEquals(cdn.bytes))
        assertEquals("a = 1\n", dir.resolve("config/core.toml").readText())
    }

    /** P6-01: an `.enzpack` made by hand (header, LZMA2 manifest and blobs, SHA-256 trailer) imports into a new instance. */
    @Test
    fun `P6-01 an enzpack imports into a new instance with its embedded files`() = run { _, services ->
        val blobs = listOf(ownJar, "speed = 3\n".toByteArray())
        // blobs entries are [sha256 hex, size], and each files triple is [dirs index, name, blobs
        // index]. The assertions bear this out: [0,"ownmod.toml",1] ends up at config/ownmod.toml
        // with the text of blobs[1], and [1,"ownmod-1.0.jar",0] ends up under mods/ with ownJar.
        val manifest = """{"v":1,"name":"Enz Pack","version":"2.0","mc":"1.20.1","loader":"fabric","loaderVersion":"0.15.0",
            "dirs":["config","mods"],"blobs":[${blobs.joinToString { """["${hex("SHA-256", it)}",${it.size}]""" }}],
            "files":[[0,"ownmod.toml",1],[1,"ownmod-1.0.jar",0]]}""".toByteArray()
        val body = java.io.ByteArrayOutputStream()
        // The header bytes go into body first, so the SHA-256 trailer computed later covers them
        // too.
        body.write(byteArrayOf(0x89.toByte()) + "ENZPACK".toByteArray() + byteArrayOf(1, 1))
        // Three unsigned varints follow. The first is 65536, the same value used as the LZMA2
        // dictionary size below. The second is the manifest length, and the third is the manifest
        // length plus all blob sizes, the full uncompressed length.
        for (v in listOf(65536, manifest.size, manifest.size + blobs.sumOf { it.size })) {
            var x = v
            // Writes seven bits at a time, lowest first, with 0x80 set while more bytes follow.
            // For example, 65536 becomes 0x80, 0x80, 0x04, and any value below 128 is a single
            // byte.
            while (x >= 0x80) { body.write(x and 0x7f or 0x80); x = x ushr 7 }
            body.write(x)
        }
        // The manifest and the blobs are compressed as one raw LZMA2 stream appended after the
        // header. finish completes that stream, and body is read afterwards.
        LZMA2Options().apply { dictSize = 65536 }.getOutputStream(FinishableWrapperOutputStream(body)).apply {
            write(manifest); blobs.forEach { write(it) }; finish()
        }
        val file = root.resolve("enz.enzpack")
        // The trailer is the SHA-256 of everything in body, header and compressed data alike,
        // appended at the end.
        Files.write(file, body.toByteArray() + MessageDigest.getInstance("SHA-256").digest(body.toByteArray()))

        // Unlike the CurseForge zip, route parks an .enzpack in modpacks.pending as a LocalFile
        // import.
        PackImport.route(services, file)
        assertEquals(PendingImport.LocalFile(file), services.modpacks.pending.value)
        assertEquals("Enz Pack" to LoaderType.FABRIC, services.modpacks.preview(PendingImport.LocalFile(file)).let { it.name to it.loader })
        val instance = import(services, file)
        assertEquals("Enz Pack", instance.name)
        val dir = services.instances.gameDir(instance.id)
        assertTrue(Files.readAllBytes(dir.resolve("mods/ownmod-1.0.jar")).contentEquals(ownJar))
        assertEquals("speed = 3\n", dir.resolve("config/ownmod.toml").readText())
    }

    @Test
    fun `a pack naming a download off the allowed hosts, an unsafe path or no index is refused and leaves no instance`() = run { stubs, services ->
        val modrinth = ModrinthApi.of(stubs)
        modrinth.publish("corelib", "Core Lib")
        val core = modrinth.release("corelib", "1.0", listOf("1.20.1"), listOf("fabric"))
        // Reuses corelib's real hashes and size and varies only path and url, so each bad pack
        // differs from a valid entry in one field.
        fun entry(path: String, url: String) =
            """{"path":"$path","hashes":{"sha1":"${core.sha1}","sha512":"${core.sha512}"},"downloads":["$url"],"fileSize":${core.bytes.size}}"""
        // The installer is called directly with the format the service detects, skipping preview,
        // so the refusal has to come from install itself.
        val installer = services.modpacks.installer

        // The download url points at the stub server's own Modrinth address.
        val offHost = mrpack("off.mrpack", index("Off", entry("mods/${core.fileName}", "${stubs.url("modrinth")}/files/${core.id}/${core.fileName}")), emptyMap())
        // The path climbs two levels up out of the game directory.
        val traversal = mrpack("up.mrpack", index("Up", entry("../../escape.jar", "https://cdn.modrinth.com/data/x/escape.jar")), emptyMap())
        // This zip has an overrides entry but no modrinth.index.json.
        val noIndex = root.resolve("empty.mrpack").also { f -> ZipOutputStream(Files.newOutputStream(f)).use { it.putNextEntry(ZipEntry("overrides/a.txt")); it.closeEntry() } }
        for (pack in listOf(offHost, traversal, noIndex)) {
            // The file name is used as the assertion message, so a failure names the pack that was
            // accepted.
            assertFailsWith<UserFacingException>(pack.fileName.toString()) { installer.install(pack, services.modpacks.formatOf(pack)) }
        }
        // After the three refusals, no instance is registered, the stub has logged no download,
        // and no escape.jar exists under root.
        assertEquals(emptyList(), services.instances.instances)
        assertEquals(emptyList(), modrinth.downloads)
        assertFalse(root.resolve("escape.jar").exists())
    }

    @Test
    fun `P6-02 an exported instance is an mrpack that imports back with the same files`() = run { _, services ->
        val instance = services.instances.create(NewInstance("Exported", "1.20.1", LoaderType.FABRIC, "0.15.0"))
        val dir = services.instances.gameDir(instance.id)
        Files.createDirectories(dir.resolve("mods")).resolve("ownmod-1.0.jar").let { Files.write(it, ownJar) }
        // A disabled jar and a world save are added as files that must not reach the exported
        // pack.
        Files.write(dir.resolve("mods/off.jar.disabled"), jar("off"))
        Files.createDirectories(dir.resolve("config")).resolve("ownmod.toml").let { Files.writeString(it, "speed = 3\n") }
        Files.createDirectories(dir.resolve("saves/World")).resolve("level.dat").let { Files.writeString(it, "x") }

        val exporter = services.modpacks.exporter
        val candidates = exporter.candidates(dir)
        // Nothing under saves/ is offered as an export candidate.
        assertTrue(candidates.none { it.path.startsWith("saves/") })
        val out = root.resolve("exported.mrpack")
        // Only the paths marked selectedByDefault are exported, and PackMeta gives the pack's name
        // and version.
        val result = exporter.export(instance, dir, candidates.filter { it.selectedByDefault }.map { it.path }, PackMeta("Exported", "1.2.0"), out)
        // The two overrides are the enabled jar and the config; the entry set shows that the
        // .disabled jar is absent.
        assertEquals(2, result.overrides)
        ZipFile(out.toFile()).use { zip ->
            assertEquals(setOf("modrinth.index.json", "overrides/mods/ownmod-1.0.jar", "overrides/config/ownmod.toml"),
                zip.entries().asSequence().map { it.name }.toSet())
        }

        // Importing the export back must restore loader version 0.15.0 and the same file bytes.
        val back = import(services, out)
        assertEquals(Triple("Exported", LoaderType.FABRIC, "0.15.0"), Triple(back.name, back.loader, back.loaderVersion))
        val backDir = services.instances.gameDir(back.id)
        assertTrue(Files.readAllBytes(backDir.resolve("mods/ownmod-1.0.jar")).contentEquals(ownJar))
        assertEquals("speed = 3\n", backDir.resolve("config/ownmod.toml").readText())
        assertFalse(backDir.resolve("mods/off.jar.disabled").exists())
    }

    /** The user signs in as in the launcher: registers, then fills in the sign-in form in the browser it opens. */
    private suspend fun signIn(stubs: StubServer, services: AppServices) {
        // A separate client that follows redirects plays the browser, so a form post ends wherever
        // the server redirects it.
        val browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        fun post(url: String, type: String, body: String) = browser.send(
            HttpRequest.newBuilder(URI(url)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        // Registration is a plain JSON post to the stub API. signIn then passes the url it would
        // open to the lambda, which posts the form the way a browser would.
        post("${stubs.url("api")}/v1/auth/register", "application/json", """{"email":"packer@example.org","password":"correct horse","name":"Packer"}""")
        // Form encoding turns @ into %40 and spaces into +, matching the registered email and
        // password.
        services.allavel.signIn { url -> post(url, "application/x-www-form-urlencoded", "email=packer%40example.org&password=correct+horse") }
        assertTrue(services.allavel.isSignedIn)
    }

    @Test
    fun `P6-03 a pack shared by code is installed from its link and can be revoked`() = run { stubs, services ->
        signIn(stubs, services)
        val shares = services.modpacks.shares
        val file = overridesPack()
        // authorized supplies a token for the upload. The title is given with surrounding spaces,
        // and the next line checks that it is stored trimmed.
        val created = services.allavel.authorized { token -> shares.upload(token, file, "  Shared Sky  ") }
        assertEquals("Shared Sky", created.title)
        // The server records the SHA-256 of the uploaded bytes, computed here with the same hex
        // helper.
        assertEquals(hex("SHA-256", Files.readAllBytes(file)), ShareApi.of(stubs).shares.getValue(created.code).sha256)
        // Right after the upload, the client's shares state already holds the new code.
        assertEquals(listOf(created.code), shares.shares.value.shares.map { it.code })

        // The link someone receives gives the code back; the import prompt previews, then installs.
        val code = ShareClient.parseCode(created.url)
        assertEquals(created.code, code)
        assertEquals(created.code, ShareClient.parseCode("allavel://share/${created.code}"))
        val pending = PendingImport.Share(code!!)
        // A Share preview carries the share's title, and the installed instance takes it as its
        // name.
        val preview = services.modpacks.preview(pending)
        assertEquals("Shared Sky", preview.share?.title)
        services.modpacks.install(pending, preview).join()
        val instance = services.instances.instances.single()
        assertEquals("Shared Sky", instance.name)
        assertTrue(Files.readAllBytes(services.instances.gameDir(instance.id).resolve("mods/ownmod-1.0.jar")).contentEquals(ownJar))

        // A download whose bytes do not match the hash expected is dropped.
        val target = root.resolve("download.pack")
        // The expected digest differs from the pack's, so download must throw and leave neither
        // the target nor its .part file behind.
        assertFailsWith<UserFacingException> { shares.download(code, target, expectedSha256 = "0".repeat(64)) }
        assertFalse(target.exists())
        assertFalse(root.resolve("download.pack.part").exists())

        // After the delete, the share list is empty and info on the code throws
        // ShareNotFoundException.
        services.allavel.authorized { token -> shares.delete(token, code) }
        assertEquals(emptyList(), shares.shares.value.shares)
        assertFailsWith<ShareClient.ShareNotFoundException> { shares.info(code) }
    }

    @Test
    fun `P6-07 a pack update records the mods added, removed and updated once the summary is on`() = run { stubs, services ->
        val modrinth = ModrinthApi.of(stubs)
        modrinth.publish("corelib", "Core Lib")
        val v1 = modrinth.release("corelib", "1.0", listOf("1.20.1"), listOf("fabric"))
        val v2 = modrinth.release("corelib", "1.1", listOf("1.20.1"), listOf("fabric"))
        val instance = services.instances.create(NewInstance("Shared", "1.20.1", LoaderType.FABRIC, "0.15.0"))
        // Both releases have been seen in the instance, so the ledger knows them.
        val mods = Files.createDirectories(services.content.folder(instance.id, ContentKind.MODS))
        for (v in listOf(v1, v2)) {
            Files.write(mods.resolve(v.fileName), v.bytes)
            services.content.identify(instance.id)
            Files.delete(mods.resolve(v.fileName))
        }
        // Between before and after, corelib moves from v1 to v2 by sha1, oldmod is dropped, newmod
        // appears, and config/x.toml only changes hash.
        val before = listOf(PackEntry("mods/${v1.fileName}", v1.sha1), PackEntry("mods/oldmod-1.0.jar", "a".repeat(40)), PackEntry("config/x.toml", "b".repeat(40)))
        val after = listOf(PackEntry("mods/${v2.fileName}", v2.sha1), PackEntry("mods/newmod-2.0.jar", "c".repeat(40)), PackEntry("config/x.toml", "d".repeat(40)))
        val recorder = PackChangeRecorder.of(services)

        // While PACK_UPDATE_SUMMARY is off, recording leaves nothing, so read returns null.
        recorder.recordShared(instance.id, 1, before, 2, after)
        assertEquals(null, recorder.read(instance.id))

        services.settings.update { it.withBeta(BetaFeature.PACK_UPDATE_SUMMARY, true) }
        // The same call runs after the beta flag is on; pack versions 1 and 2 read back as "v1"
        // and "v2".
        recorder.recordShared(instance.id, 1, before, 2, after)
        val summary = recorder.read(instance.id)!!
        assertEquals("v1" to "v2", summary.fromVersion to summary.toVersion)
        // corelib is reported by title as updated from 1.0 to 1.1, matched through the sha1 values
        // the ledger learned. oldmod and newmod count as one removed and one added, and the config
        // file counts as neither.
        assertEquals(listOf(Triple("Core Lib", "1.0", "1.1")), summary.updated.map { Triple(it.title, it.fromVersion, it.toVersion) })
        assertEquals(1 to 1, summary.added.size to summary.removed.size)
    }

    @Test
    fun `P6-05 dropped files are staged by kind, identified, and installed with their dependencies`() = run { stubs, services ->
        val modrinth = ModrinthApi.of(stubs)
        modrinth.publish("corelib", "Core Lib")
        modrinth.publish("skyblock-addon", "Skyblock Addon")
        val core = modrinth.release("corelib", "1.0", listOf("1.20.1"), listOf("fabric"))
        val addon = modrinth.release("skyblock-addon", "2.0", listOf("1.20.1"), listOf("fabric"), requires = listOf("corelib"))
        val instance = services.instances.create(NewInstance("Dropped", "1.20.1", LoaderType.FABRIC, "0.15.0"))
        val drops = Files.createDirectories(root.resolve("drops"))
        // This local jar shadows the jar helper. twin holds identical bytes under another name.
        val jar = Files.write(drops.resolve(addon.fileName), addon.bytes)
        val twin = Files.write(drops.resolve("copy-of-addon.jar"), addon.bytes)
        val textures = drops.resolve("Sky Textures.zip")
        // A zip with pack.mcmeta and an asset under assets/ is detected as a resource pack.
        ZipOutputStream(Files.newOutputStream(textures)).use { z ->
            z.putNextEntry(ZipEntry("pack.mcmeta")); z.write("""{"pack":{"pack_format":15,"description":"sky"}}""".toByteArray()); z.closeEntry()
            z.putNextEntry(ZipEntry("assets/minecraft/textures/block/stone.png")); z.write(ByteArray(8)); z.closeEntry()
        }
        val drop = DropInstallService.of(services)

        // analyze inspects the dropped files without installing anything; the items are then
        // looked up by detected name.
        val analysis = drop.analyze(instance, listOf(jar, twin, textures))
        val byName = analysis.items.associateBy { it.detected.name }
        val mod = byName.getValue(addon.fileName)
        // The addon is identified from its bytes as the Modrinth project, and its required corelib
        // comes back as a dependency candidate.
        assertEquals(DropKind.MOD to addon.project.id, mod.kind to mod.identified?.ref?.projectId)
        assertEquals(listOf(core.project.id), mod.dependencies.map { it.candidate.projectId })
        // The duplicate copy of the addon is marked as not installable.
        assertFalse(byName.getValue("copy-of-addon.jar").installable)
        assertEquals(DropKind.RESOURCE_PACK, byName.getValue("Sky Textures.zip").kind)

        // Only the installable items' indices are chosen. install returns a nullable job, which !!
        // asserts is present before it is joined.
        drop.install(instance, analysis, DropChoice(analysis.items.filter { it.installable }.map { it.index }.toSet()))!!.join()
        val dir = services.instances.gameDir(instance.id)
        // The mods folder holds exactly the addon and corelib: the twin was skipped and the
        // dependency was installed.
        assertEquals(setOf(addon.fileName, core.fileName), Files.list(dir.resolve("mods")).use { s -> s.map { it.fileName.toString() }.toList() }.toSet())
        assertTrue(dir.resolve("resourcepacks/Sky Textures.zip").exists())
        // The installed dependency's SHA-1 equals the stub release's sha1.
        assertEquals(core.sha1, hex("SHA-1", Files.readAllBytes(dir.resolve("mods/${core.fileName}"))))
    }

    @Test
    fun `P6-06 a pack source keeps its mods' sides and its changelog names what changed since the last release`() = run { stubs, services ->
        val modrinth = ModrinthApi.of(stubs)
        modrinth.publish("corelib", "Core Lib")
        modrinth.publish("skyblock-addon", "Skyblock Addon")
        modrinth.release("corelib", "1.0", listOf("1.20.1"), listOf("fabric"))
        val addon = modrinth.release("skyblock-addon", "2.0", listOf("1.20.1"), listOf("fabric"), requires = listOf("corelib"))
        val instance = services.instances.create(NewInstance("Authored", "1.20.1", LoaderType.FABRIC, "0.15.0"))
        val content = services.content
        // This root shadows the TempDir property and holds the resolved Modrinth root for
        // skyblock-addon. Installing it also brings in corelib, which the changelog later names.
        val root = content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, "skyblock-addon", null)
        content.install(instance, ProjectType.MOD, root, InstallTarget.Folder(ContentKind.MODS)).join()
        // identify runs after the install so the plans below see identified projects.
        content.identify(instance.id)
        services.settings.update { it.withBeta(BetaFeature.PACK_CHANGELOG, true) }
        val releases = PackReleases.of(services)

        // The plan lists the addon by its mods/ path, together with the key used to mark its side.
        val key = releases.plan(instance).mods.single { it.path == "mods/${addon.fileName}" }.key
        releases.sources.mark(instance.id, key, PackSide.SERVER)
        val mods = releases.plan(instance).mods
        // After the addon is marked SERVER, the re-plan keeps that side and leaves it out of the
        // client.
        assertEquals(PackSide.SERVER to false, mods.single { it.key == key }.let { it.side to it.inClient })
        // No release yet: nothing to compare with.
        assertEquals(null, releases.pendingChangelog(instance, "1.0.0", mods))

        val clientMods = mods.filter { it.inClient }.map { it.path }.toSet()
        // The snapshot records version 1.0.0 with only the client mods, and recordBuild moves the
        // source's version on to 1.0.1.
        releases.sources.recordBuild(instance.id, PackSources.snapshot(
            instance, "1.0.0", services.instances.gameDir(instance.id), content.scan(instance.id).files, clientMods, 0L, configs = false,
        ))
        assertEquals("1.0.1", releases.sources.source(instance.id).version)

        modrinth.release("corelib", "1.1", listOf("1.20.1"), listOf("fabric"))
        // The newer corelib is found and applied, and identify then refreshes what the plan sees.
        content.applyUpdates(instance, content.checkUpdates(instance)).join()
        content.identify(instance.id)
        val changelog = releases.pendingChangelog(instance, "1.0.1", releases.plan(instance).mods)!!
        // The changelog is passed as the message so it is printed on failure. It must name corelib
        // and its new version, and leave out the unchanged addon.
        assertTrue("Core Lib" in changelog && "1.1" in changelog, changelog)
        assertFalse("Skyblock Addon" in changelog, changelog)
    }

    @Test
    fun `P6-08 a pack instance takes its pack's first screenshot as art, and the lookup is kept`() = run { stubs, services ->
        val curseforge = CurseForgeProxy.of(stubs)
        // Both mods share the same classId, and only sky gets a screenshot url, served by the
        // stub.
        val sky = curseforge.addMod("sky-pack", "Sky Pack", classId = 4471)
        val bare = curseforge.addMod("bare-pack", "Bare Pack", classId = 4471)
        val url = "${stubs.url("curseforge")}/art/sky.png"
        sky.screenshots += url
        // Creates a plain instance and then sets its modpack origin to the given CurseForge mod
        // id.
        fun packInstance(mod: CurseForgeProxy.Mod) = services.instances.create(NewInstance(mod.name, "1.20.1", LoaderType.FABRIC, "0.15.0")).let { i ->
            services.instances.update(i.id) { it.copy(modpack = ModpackOrigin(ContentProvider.CURSEFORGE, mod.id.toString(), "1", "1.0", mod.name)) }
        }
        val skyInstance = packInstance(sky)
        val bareInstance = packInstance(bare)
        // Plain has no modpack origin.
        val plain = services.instances.create(NewInstance("Plain", "1.20.1"))
        val art = ModpackArt.of(services)

        // After ensure runs on each instance, sky holds its screenshot url. bare has an entry with
        // a null url, and plain has no entry at all.
        for (i in listOf(skyInstance, bareInstance, plain)) art.ensure(i)
        val entries = art.state.value.instances
        assertEquals(url, entries[skyInstance.id]?.url)
        assertTrue(bareInstance.id in entries && entries.getValue(bareInstance.id).url == null)
        assertFalse(plain.id in entries)

        // A newer screenshot is put first, yet ensure keeps the stored url, so a stored lookup is
        // not redone.
        sky.screenshots.add(0, "${stubs.url("curseforge")}/art/newer.png")
        art.ensure(skyInstance)
        assertEquals(url, art.state.value.instances[skyInstance.id]?.url)
    }

    @Test
    fun `P6-04 a pack instance updates to the next version, replacing the pack's files and keeping the user's`() = run { stubs, services ->
        val pack = overridesPack()
        // instance is a var because it is replaced by the result of update below.
        var instance = import(services, pack)
        val dir = services.instances.gameDir(instance.id)
        // mine.jar belongs to the user, not to the pack, and must survive the update.
        Files.write(dir.resolve("mods/mine.jar"), jar("mine"))
        val newJar = jar("ownmod", "2.0")
        // Version 2.0.0 swaps the mod jar for ownmod-2.0 and changes the config.
        val next = mrpack(
            "sky-2.mrpack", index("Sky Pack", version = "2.0.0"),
            mapOf("overrides/mods/ownmod-2.0.jar" to newJar, "overrides/config/ownmod.toml" to "speed = 5\n".toByteArray()),
        )
        // The pack's Modrinth project lists both releases with their .mrpack; the check offers the newer one.
        val modrinth = ModrinthApi.of(stubs)
        // The project has type modpack, and each release carries a pack's bytes as its file.
        val project = modrinth.publish("sky-pack", "Sky Pack", type = "modpack")
        val v1 = modrinth.release("sky-pack", "1.0.0", listOf("1.20.1"), listOf("fabric"), pack = Files.readAllBytes(pack))
        val v2 = modrinth.release("sky-pack", "2.0.0", listOf("1.20.1"), listOf("fabric"), pack = Files.readAllBytes(next))
        // The origin points at v1, so the check has a newer version to offer.
        instance = services.instances.update(instance.id) { it.copy(modpack = ModpackOrigin(ContentProvider.MODRINTH, project.id, v1.id, "1.0.0", "Sky Pack")) }
        // force is true, and assertIs both requires a Loaded result and narrows it.
        val check = assertIs<PackCheck.Loaded>(services.modpackUpdates.check(instance, force = true))
        // Versions come newest first, and latest is v2.
        assertEquals(listOf(v2.id, v1.id) to v2.id, check.versions.map { it.id } to check.latest?.id)
        val origin = ModpackOrigin(ContentProvider.MODRINTH, project.id, v2.id, "2.0.0", "Sky Pack")

        // Applies next with the format detected from the file and records the origin for v2.
        services.modpackUpdates.updater.update(instance.id, next, services.modpacks.formatOf(next), origin)
        // ownmod-1.0.jar is gone, and ownmod-2.0.jar sits beside the user's mine.jar.
        assertEquals(setOf("ownmod-2.0.jar", "mine.jar"), Files.list(dir.resolve("mods")).use { s -> s.map { it.fileName.toString() }.toList() }.toSet())
        assertTrue(Files.readAllBytes(dir.resolve("mods/ownmod-2.0.jar")).contentEquals(newJar))
        assertEquals("speed = 5\n", dir.resolve("config/ownmod.toml").readText())
    }
}
