package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.JarMetadata
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import kotlinx.serialization.json.JsonObject
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.io.path.name

object DropDetector {

    const val MAX_ENTRIES = 200_000
    /**
     * 17,179,869,184 bytes is 16 GiB, and RATIO_FLOOR below is 1 GiB. MAX_FOLDER_BYTES uses the
     * same 16 GiB.
     */
    const val MAX_UNPACKED = 17_179_869_184L
    const val MAX_RATIO = 100L
    const val RATIO_FLOOR = 1_073_741_824L
    const val MAX_FOLDER_FILES = 200_000
    const val MAX_FOLDER_BYTES = 17_179_869_184L
    const val MAX_JARS_IN_FOLDER = 500

    /**
     * Detect every dropped path: a folder is detected as a pack, or, when it isn't one, as the .jar files placed
     * directly inside it.
     */
    fun detectAll(paths: List<Path>): List<Detected> = paths.distinct().flatMap { p ->
        if (isFolder(p)) folderOrJars(p) else listOf(detect(p))
    }

    private fun isFolder(p: Path): Boolean = Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) && !FileLinks.isLink(p)

    fun detect(path: Path): Detected {
        val name = path.fileName?.toString() ?: path.toString()
        // The link check comes first, so nothing after it follows a link.
        if (Files.isSymbolicLink(path) || FileLinks.isLink(path)) return Detected(path, name, rejection = DropRejection.LINK)
        if (isFolder(path)) return detectFolder(path)
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || !Files.isReadable(path)) {
            return Detected(path, name, rejection = DropRejection.UNREADABLE)
        }
        // A size that can't be read is recorded as 0.
        val size = runCatching { Files.size(path) }.getOrDefault(0L)
        // A name without a dot gives "", which ends as UNSUPPORTED_TYPE.
        val ext = name.substringAfterLast('.', "").lowercase()

        if (!SafePaths.isSafeFileName(name)) return rejectFile(path, name, size, DropRejection.BAD_NAME)
        // .enzpack has its own format check, ahead of the archive-signature check.
        if (ext == "enzpack") {
            // .enzpack is not checked for a zip signature or listing here, only by
            // Enzpack.isEnzpack.
            return if (Enzpack.isEnzpack(path)) Detected(path, name, kind = DropKind.MODPACK, size = size, packFormat = DroppedPackFormat.ENZPACK)
            else rejectFile(path, name, size, DropRejection.NOT_AN_ARCHIVE)
        }
        if (ext in EXECUTABLE_EXTENSIONS) return rejectFile(path, name, size, DropRejection.EXECUTABLE)
        if (ext in IMAGE_EXTENSIONS) return rejectFile(path, name, size, DropRejection.IMAGE)
        if (ext in BEDROCK_EXTENSIONS) return rejectFile(path, name, size, DropRejection.BEDROCK)
        if (ext !in ARCHIVE_EXTENSIONS) return rejectFile(path, name, size, DropRejection.UNSUPPORTED_TYPE)

        // Magic-byte gate. A file renamed to .jar/.zip that is really an executable or script is caught here.
        signatureProblem(path)?.let { return rejectFile(path, name, size, it) }

        // One zip-bomb gate on the central directory, ahead of any content read, so no classifier below
        // (including ModMetadataReader.read for a plain jar) inflates a hostile file.
        val listing = try {
            readListing(path)
        } catch (e: Exception) {
            return rejectFile(path, name, size, DropRejection.NOT_AN_ARCHIVE)
        }
        listing.problem?.let { (r, detail) -> return rejectFile(path, name, size, r, detail) }
        // Ratio cap, once the declared unpacked size passes the floor.
        if (listing.unpacked > MAX_UNPACKED || (listing.unpacked > RATIO_FLOOR && listing.unpacked / size.coerceAtLeast(1) > MAX_RATIO)) {
            return rejectFile(path, name, size, DropRejection.ZIP_BOMB)
        }

        val base = Detected(path, name, size = size)
        return when (ext) {
            "jar" -> classifyJar(base, listing)
            "mrpack" -> if (listing.has("modrinth.index.json")) base.copy(kind = DropKind.MODPACK, packFormat = DroppedPackFormat.MRPACK)
                        else rejectFile(path, name, size, DropRejection.UNKNOWN_ARCHIVE)
            else -> classifyZip(base, listing)   // .zip
        }
    }

    private fun classifyJar(base: Detected, listing: Listing): Detected {
        val isMod = MOD_FILES.any(listing::has)
        // mcmod.info marks a legacy Forge mod only when none of the newer metadata files is
        // present.
        val isLegacyForge = !isMod && listing.has(MCMOD_INFO)
        if (!isMod && !isLegacyForge) {
            // mapOf keeps insertion order, so a jar holding both paper-plugin.yml and plugin.yml
            // is classed as PAPER.
            val plugin = PLUGIN_FILES.entries.firstOrNull { listing.has(it.key) }
            if (plugin != null) return base.copy(kind = DropKind.PLUGIN, plugin = plugin.value)
            // An unrecognised jar is treated as a mod rather than refused, flagged as carrying no loader metadata.
            return base.copy(kind = DropKind.MOD, jar = JarMetadata(), noMetadata = true)
        }
        // Metadata is read only after the listing has passed the entry and size gates.
        return base.copy(kind = DropKind.MOD, jar = ModMetadataReader.read(base.source), legacyForge = isLegacyForge)
    }

    private fun classifyZip(base: Detected, listing: Listing): Detected {
        if (listing.has("modrinth.index.json")) return base.copy(kind = DropKind.MODPACK, packFormat = DroppedPackFormat.MRPACK)
        // A manifest.json: a CurseForge pack has a top-level "minecraft" object, a Bedrock pack a "header" or
        // "format_version" instead.
        if (listing.has("manifest.json") && !listing.has("pack.mcmeta")) {
            // The read is capped at 4 MiB, and a leading BOM is removed before parsing. A failed
            // read or a non-object result leaves manifest null, which gives UNKNOWN_ARCHIVE.
            val manifest = runCatching { Archives.readZipEntry(base.source, "manifest.json", 4 * 1024 * 1024) }
                .getOrNull()?.let { runCatching { launcherJson.parseToJsonElement(it.removePrefix("\uFEFF")) as? JsonObject }.getOrNull() }
            return when {
                manifest?.containsKey("minecraft") == true ->
                    base.copy(kind = DropKind.MODPACK, packFormat = DroppedPackFormat.CURSEFORGE)
                manifest?.containsKey("header") == true || manifest?.containsKey("format_version") == true ->
                    rejectArchive(base, DropRejection.BEDROCK)
                else -> rejectArchive(base, DropRejection.UNKNOWN_ARCHIVE)
            }
        }
        // A world archive: level.dat either at the root or inside a single world folder.
        val worldPrefix = worldPrefix(listing)
        if (worldPrefix != null) return base.copy(kind = DropKind.WORLD, worldPrefix = worldPrefix)
        if (listing.hasDir("shaders/")) return base.copy(kind = DropKind.SHADER_PACK)
        if (listing.has("pack.mcmeta")) {
            // data/ without assets/ is a data pack; a resource pack may also carry data/.
            val hasAssets = listing.hasDir("assets/")
            val hasData = listing.hasDir("data/")
            return when {
                hasData && !hasAssets -> base.copy(kind = DropKind.DATA_PACK)
                else -> base.copy(kind = DropKind.RESOURCE_PACK, alsoDataPack = hasData)
            }
        }
        // A pack zipped together with its enclosing folder: the marker sits one level down.
        val nestedPack = listing.files.any { f ->
            f.count { it == '/' } == 1 && (f.endsWith("/pack.mcmeta") || f.contains("/shaders/"))
        } || listing.dirs.any { d ->
            d.count { it == '/' } == 2 && d.endsWith("/shaders/")
        }
        if (nestedPack) return rejectArchive(base, DropRejection.NESTED_PACK)
        // Mostly jars with nothing else → that zip was used as a folder of mods.
        if (listing.files.isNotEmpty()) {
            val jarCount = listing.files.count { it.endsWith(".jar", ignoreCase = true) }
            // The archive is refused as a zip of jars when at least half its files are jars. For
            // example, 3 jars among 6 files gives 6 >= 6.
            if (jarCount * 2 >= listing.files.size) return rejectArchive(base, DropRejection.ZIP_OF_JARS)
        }
        return rejectArchive(base, DropRejection.UNKNOWN_ARCHIVE)
    }

    /**
     * Whether this archive is a Minecraft world, and if so the folder prefix it sits under: "" for one zipped from
     * inside the world folder, or "<name>/" for one zipped with its world folder.
     */
    private fun worldPrefix(listing: Listing): String? {
        if (listing.has("level.dat")) return ""
        // "<name>/level.dat" must be exactly one level deep. If two folders each hold one,
        // singleOrNull gives null and the archive is not taken as a world.
        return listing.files.filter { it.endsWith("/level.dat") && it.count { c -> c == '/' } == 1 }
            .singleOrNull()?.removeSuffix("level.dat")
    }

    private fun folderOrJars(dir: Path): List<Detected> {
        val folder = detectFolder(dir)
        // Anything but an unknown folder is returned as itself — don't explode it into loose jars.
        if (folder.rejection != DropRejection.UNKNOWN_FOLDER) return listOf(folder)
        // Only files directly inside the folder are listed. A listing failure gives no jars, and
        // the folder's own rejection is returned.
        val jars = runCatching {
            Files.list(dir).use { it.toList() }
                .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && it.name.endsWith(".jar", true) }
        }.getOrDefault(emptyList()).sortedBy { it.name }
        if (jars.isEmpty()) return listOf(folder)
        // Cap the number of jars taken from one folder.
        return jars.take(MAX_JARS_IN_FOLDER).map { detect(it) }
    }

    private fun detectFolder(dir: Path): Detected {
        val name = dir.fileName?.toString() ?: dir.toString()
        if (!SafePaths.isSafeFileName(name)) return rejectFolder(dir, name, DropRejection.BAD_NAME)
        // These checks run in order, so a folder holding level.dat is a world even if it also has
        // shaders/ or pack.mcmeta.
        val kind = when {
            hasRegularFile(dir, "level.dat") -> DropKind.WORLD
            hasSubdirectory(dir, "shaders") -> DropKind.SHADER_PACK
            hasRegularFile(dir, "pack.mcmeta") && hasSubdirectory(dir, "data") && !hasSubdirectory(dir, "assets") ->
                DropKind.DATA_PACK
            hasRegularFile(dir, "pack.mcmeta") -> DropKind.RESOURCE_PACK
            else -> return rejectFolder(dir, name, DropRejection.UNKNOWN_FOLDER)
        }
        var files = 0
        var bytes = 0L
        var symlink: String? = null
        // Walks the tree, stopping at the first link or once a limit is passed.
        fun visit(d: Path) {
            // An exception from listing any folder in the tree ends the walk, and the folder is
            // then rejected as UNREADABLE.
            for (child in Files.list(d).use { it.toList() }) {
                // The limits are checked before each child, including after a nested visit
                // returns. A walk therefore stops with at most one file past the count limit.
                if (symlink != null || files > MAX_FOLDER_FILES || bytes > MAX_FOLDER_BYTES) return
                when {
                    FileLinks.isLink(child) -> symlink = dir.relativize(child).toString()
                    Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS) -> visit(child)
                    // A file whose size can't be read adds no bytes.
                    Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS) -> { files++; bytes += runCatching { Files.size(child) }.getOrDefault(0L) }
                }
            }
        }
        try {
            visit(dir)
        } catch (e: Exception) {
            return rejectFolder(dir, name, DropRejection.UNREADABLE)
        }
        symlink?.let { return rejectFolder(dir, name, DropRejection.LINK, it) }
        // Refuse rather than import a truncated tree.
        if (files > MAX_FOLDER_FILES) return rejectFolder(dir, name, DropRejection.TOO_MANY_ENTRIES, bytes = bytes)
        if (bytes > MAX_FOLDER_BYTES) return rejectFolder(dir, name, DropRejection.TOO_LARGE, bytes = bytes)
        // A data/ subfolder is flagged only on a resource pack. A data pack is, by its test above,
        // already one.
        return Detected(dir, name, isFolder = true, kind = kind, size = bytes,
            alsoDataPack = kind == DropKind.RESOURCE_PACK && hasSubdirectory(dir, "data"))
    }

    // ---- rejections ----

    private fun rejectFile(path: Path, name: String, size: Long, r: DropRejection, detail: String? = null) =
        Detected(path, name, size = size, rejection = r, detail = detail)

    private fun rejectArchive(base: Detected, r: DropRejection) = base.copy(rejection = r)

    private fun rejectFolder(dir: Path, name: String, r: DropRejection, detail: String? = null, bytes: Long = 0L) =
        Detected(dir, name, isFolder = true, size = bytes, rejection = r, detail = detail)

    private fun hasRegularFile(dir: Path, rel: String) = Files.isRegularFile(dir.resolve(rel), LinkOption.NOFOLLOW_LINKS)
    private fun hasSubdirectory(dir: Path, rel: String) = Files.isDirectory(dir.resolve(rel), LinkOption.NOFOLLOW_LINKS)

    // ---- archive listing ----

    /**
     * An archive's entry names, read from its central directory without extracting anything, the sum of their
     * declared sizes, and the first problem found, if any.
     */
    class Listing(val files: Set<String>, val dirs: Set<String>, val unpacked: Long, val problem: Pair<DropRejection, String>?) {
        fun has(name: String) = files.contains(name)
        fun hasDir(prefix: String) = dirs.contains(prefix)
    }

    /**
     * Names that aren't valid UTF-8 fail the strict parser, so retry in a charset that can represent every byte;
     * the names only land in a hash set and are never written to disk.
     */
    fun readListing(path: Path): Listing = try {
        listing(ZipFile(path.toFile()))
    } catch (e: ZipException) {
        // ISO-8859-1 maps every byte to a character, so this second open doesn't fail on the
        // names.
        listing(ZipFile(path.toFile(), StandardCharsets.ISO_8859_1))
    }

    private fun listing(zip: ZipFile): Listing = zip.use { z ->
        val files = HashSet<String>()
        val dirs = HashSet<String>()   // every implied folder, not only the listed ones
        var unpacked = 0L
        var count = 0
        for (entry in z.entries()) {
            // The counter is incremented before the test, so the 200,001st entry triggers the
            // stop. The names gathered up to then are still returned.
            if (++count > MAX_ENTRIES) return Listing(files, dirs, unpacked,
                DropRejection.TOO_MANY_ENTRIES to MAX_ENTRIES.toString())
            // Refuse the whole archive on a single entry that climbs out of it.
            if (isTraversal(entry.name)) return Listing(files, dirs, unpacked, DropRejection.PATH_TRAVERSAL to entry.name)
            // Normalise separators and a leading "./".
            val name = entry.name.replace('\\', '/').removePrefix("./")
            // The declared size is -1 when the archive doesn't record it. Only positive sizes are
            // added, so an unknown size can't lower the running total.
            if (entry.size > 0) unpacked += entry.size
            if (unpacked > MAX_UNPACKED) return Listing(files, dirs, unpacked,
                DropRejection.ZIP_BOMB to entry.name)
            // Empty segments are dropped, so "a//b" and "a/b/" reduce to the same segments.
            val segments = name.split('/').filter { it.isNotEmpty() }
            // Folders are also recognised by a trailing slash, since isDirectory alone may not
            // mark every folder entry.
            val isFile = !entry.isDirectory && !name.endsWith("/")
            // A directory entry is itself one of the folders.
            val depth = segments.size + if (isFile) 0 else 1
            // Every parent folder of an entry is recorded, listed or not. "a/b/c.txt" adds "a/"
            // and "a/b/". The directory entry "a/b/" adds the same two.
            for (i in 1 until depth) dirs += segments.take(i).joinToString("/") + "/"
            if (isFile) files += segments.joinToString("/")
        }
        Listing(files, dirs, unpacked, null)
    }

    /** Whether an entry name is absolute, starts with a drive letter, holds a NUL, or has a `..` component. */
    fun isTraversal(entryName: String): Boolean {
        val n = entryName.replace('\\', '/')
        if (n.startsWith("/")) return true
        if (n.length >= 2 && n[1] == ':' && n[0].isLetter()) return true   // D:\...
        if (n.contains('\u0000')) return true
        // Only a whole ".." segment counts, so a name like "..foo" passes.
        return n.split('/').any { it == ".." }
    }

    // ---- magic bytes ----

    fun signatureProblem(path: Path): DropRejection? {
        val head = runCatching { Files.newInputStream(path).use { it.readNBytes(512) } }.getOrElse { return DropRejection.UNREADABLE }
        // Only this branch lets a file through to the listing. Every other result rejects it.
        if (head.size >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() &&
            ((head[2] == 3.toByte() && head[3] == 4.toByte()) || (head[2] == 5.toByte() && head[3] == 6.toByte()) ||
                (head[2] == 7.toByte() && head[3] == 8.toByte()))) return null   // PK\x03\x04 local header, PK\x05\x06 EOCD of an empty zip, or PK\x07\x08 spanning marker
        if (head.size >= 2 && head[0] == 'M'.code.toByte() && head[1] == 'Z'.code.toByte()) return DropRejection.DISGUISED_PROGRAM          // Windows PE
        if (head.size >= 4 && head[0] == 0x7F.toByte() && head[1] == 'E'.code.toByte() && head[2] == 'L'.code.toByte() && head[3] == 'F'.code.toByte()) return DropRejection.DISGUISED_PROGRAM // ELF
        if (head.size >= 4) {
            val magic = ((head[0].toLong() and 0xFF) shl 24) or ((head[1].toLong() and 0xFF) shl 16) or
                ((head[2].toLong() and 0xFF) shl 8) or (head[3].toLong() and 0xFF)
            // These are the 32- and 64-bit Mach-O magics, read in both byte orders.
            if (magic in setOf(0xFEEDFACEL, 0xFEEDFACFL, 0xCEFAEDFEL, 0xCFFAEDFEL)) return DropRejection.DISGUISED_PROGRAM             // Mach-O
        }
        // a plaintext script: the whole head is printable text
        val text = head.isNotEmpty() && head.all { b -> val c = b.toInt() and 0xFF; c == 9 || c == 10 || c == 13 || c in 32..126 || c >= 0x80 }
        if (text) return DropRejection.DISGUISED_SCRIPT                    // includes shebang scripts
        // This catches a shebang script whose head also holds control bytes, which the text test
        // above lets through.
        if (head.size >= 2 && head[0] == '#'.code.toByte() && head[1] == '!'.code.toByte()) return DropRejection.DISGUISED_SCRIPT
        return DropRejection.NOT_AN_ARCHIVE
    }

    // ---- tables ----

    val EXECUTABLE_EXTENSIONS = setOf(
        "exe", "msi", "com", "scr", "bat", "cmd", "ps1", "psm1", "vbs", "vbe", "js", "jse", "wsf", "wsh", "hta",
        "sh", "bash", "zsh", "command", "app", "dmg", "pkg", "deb", "rpm", "appimage", "run", "bin", "dll", "so",
        "dylib", "lnk", "reg", "py", "pl",
    )
    private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
    private val BEDROCK_EXTENSIONS = setOf("mcpack", "mcaddon", "mcworld", "mctemplate")
    private val ARCHIVE_EXTENSIONS = setOf("jar", "zip", "mrpack")
    private val MOD_FILES = listOf("fabric.mod.json", "quilt.mod.json", "META-INF/mods.toml", "META-INF/neoforge.mods.toml")
    private const val MCMOD_INFO = "mcmod.info"
    private val PLUGIN_FILES = mapOf(
        "paper-plugin.yml" to PluginApi.PAPER,
        "plugin.yml" to PluginApi.BUKKIT,
        "bungee.yml" to PluginApi.BUNGEE,
        "velocity-plugin.json" to PluginApi.VELOCITY,
    )
}
