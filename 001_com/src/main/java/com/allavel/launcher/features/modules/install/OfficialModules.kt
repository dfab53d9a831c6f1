package com.allavel.launcher.features.modules.install

import kotlinx.serialization.Serializable
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.net.launcherJson
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Official modules, each pinned by id, version, the SHA-256 of its archive
 * and the SHA-256 of every file that ships inside that module version.
 *
 * The pins are read from a resource packaged with the launcher. They are used
 * to check installed files without network access, to verify bundled archives
 * before they are used, and to recognise one exact archive by id and hash.
 */
object OfficialModules {

    /** Module id of the official AI module. */
    const val ALLAVEL_AI = "allavel-ai"

    /**
     * The leading slash makes the path absolute on the classpath rather than relative to this
     * class's package.
     */
    private const val RESOURCE = "/official-modules/pins.json"

    /**
     * The first character cannot be a dot, and slashes are never allowed, so "../x.zip" fails
     * while "ai-1.2.0.zip" passes.
     */
    private val SAFE_BUNDLE = Regex("^[a-z0-9][a-z0-9.+-]{0,200}\\.zip$")

    /**
     * Parsed once, on first access. If the resource is absent, the list is empty and every lookup
     * returns null or false. A parse error is thrown to the caller.
     */
    val pins: List<OfficialPin> by lazy {
        javaClass.getResourceAsStream(RESOURCE)?.use { stream ->
            launcherJson.decodeFromString(PinsFile.serializer(), stream.readBytes().decodeToString()).modules
        } ?: emptyList()
    }

    /** Official package embedded in the launcher available for [id], if any. */
    fun bundledPin(id: String): OfficialPin? = pins.firstOrNull { it.id == id && it.bundle != null }

    /**
     * The bundled archive for [id], with its hash verified against the
     * pin. Throws [BundleIntegrityException] when the archive is
     * missing or has been altered. Returns null when no official bundle is
     * packaged.
     */
    fun bundled(id: String): BundledPackage? {
        val pin = bundledPin(id) ?: return null
        // A pin that names a bundle but whose bytes cannot be read throws rather than returning
        // null.
        return verify(pin) { readResource(it) }
    }

    private fun readResource(name: String): ByteArray? =
        javaClass.getResourceAsStream("/official-modules/$name")?.use { it.readBytes() }

    /** Verification core, with the reader of the bundle bytes injected. */
    fun verify(pin: OfficialPin, read: (String) -> ByteArray?): BundledPackage {
        val name = pin.bundle ?: throw BundleIntegrityException("${pin.id} has no bundled package")
        // pin.bundle comes from a resource that ships with the launcher, but the
        // name is still used to open an archive: refuse anything that could escape
        // the resources directory before trusting its content.
        if (!SAFE_BUNDLE.matches(name)) throw BundleIntegrityException("Invalid bundle name \"$name\" for ${pin.id}")
        val bytes = read(name) ?: throw BundleIntegrityException("The bundled package $name is missing")
        val sha = Hashing.sha256(bytes)
        // Compared case-insensitively, so upper- and lower-case hex digests are treated as equal.
        if (!sha.equals(pin.sha256, ignoreCase = true)) {
            throw BundleIntegrityException("The bundled package $name has SHA-256 $sha, expected ${pin.sha256}")
        }
        return BundledPackage(pin, bytes)
    }

    /**
     * The pin for one exact archive, or null. Both id and hash must match.
     */
    fun pinFor(id: String, sha256: String): OfficialPin? =
        pins.firstOrNull { it.id == id && it.sha256.equals(sha256, ignoreCase = true) }

    /**
     * Whether the files installed in [dir] are exactly the pinned build of
     * [id] at [version]: each pinned file must exist with the pinned hash.
     * Extra files outside the pin do not matter. A pin without files never
     * matches.
     */
    fun installedFilesMatch(id: String, version: String, dir: Path): Boolean {
        // With duplicate id and version entries, only the first pin is checked.
        val pin = pins.firstOrNull { it.id == id && it.version == version } ?: return false
        // Without this guard, all() on an empty map would return true.
        if (pin.files.isEmpty()) return false
        return pin.files.all { (path, sha) ->
            val file = dir.resolve(path)
            // A symlink never counts as a pinned file, even if its target has the right hash.
            Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
                Hashing.hashFile(file, "SHA-256").equals(sha, ignoreCase = true)
        }
    }
}

/** The pins resource: the official modules and their checksums. */
@Serializable
internal data class PinsFile(val modules: List<OfficialPin> = emptyList())
