package com.allavel.launcher.features.servers.nbt

import com.allavel.launcher.core.nbt.Nbt
import com.allavel.launcher.core.nbt.NbtCompound
import com.allavel.launcher.core.nbt.NbtList
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Reads and writes Minecraft's `servers.dat` server list.
 *
 * Structure: a root compound carrying a `servers` list of compounds, each with
 * `name`/`ip` (+ optional `icon`, `acceptTextures`, `hidden`).
 *
 * Safety:
 *  - **Immutable** — [read] only reads.
 *  - **Lossless add** — loads the whole tree, appends a compound, saves it; nothing
 *    else is touched. Unknown fields inside a server compound survive via the raw
 *    compound on each [SavedServer].
 *  - **Atomic** — write to a temp file, copy the previous file to `_old`, then rename,
 *    so a crash never leaves servers.dat truncated.
 */
object ServersDat {
    const val FILE_NAME = "servers.dat"

    // --- NBT <-> model ---

    /** Decode root-compound bytes into a [ServersFile], preserving the root for write-back. */
    fun decode(bytes: ByteArray): ServersFile {
        val (rootName, rootTag) = Nbt.readRoot(DataInputStream(ByteArrayInputStream(bytes)))
        // A root that is not a compound throws here.
        val root = rootTag as NbtCompound
        // A missing or non-list servers tag gives an empty list, and non-compound items are
        // skipped.
        val servers = (root["servers"] as? NbtList)?.items
            ?.filterIsInstance<NbtCompound>()
            ?.map { SavedServer.fromNbt(it) }
            .orEmpty()
        return ServersFile(servers = servers, rootName = rootName, root = root)
    }

    /** Encode a [ServersFile] back to root-compound bytes. */
    fun encode(file: ServersFile): ByteArray {
        // 10 is the NBT compound tag id.
        val list = NbtList(10, file.servers.map { it.toNbt() })
        // Only servers is replaced; other root keys pass through.
        val root = file.root.with("servers", list)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { Nbt.writeRoot(it, file.rootName, root) }
        return out.toByteArray()
    }

    // --- file IO ---

    /** Read [path], or an empty list if it doesn't exist or is empty. Never writes. */
    fun read(path: Path): ServersFile {
        if (!Files.isRegularFile(path)) return ServersFile(emptyList())
        val bytes = BufferedInputStream(Files.newInputStream(path)).use { it.readBytes() }
        if (bytes.isEmpty()) return ServersFile(emptyList())
        return decode(bytes)
    }

    /** Atomically write [file] to [path], backing up the previous file to `_old`. */
    @Synchronized
    fun write(path: Path, file: ServersFile) {
        Files.createDirectories(path.toAbsolutePath().parent)
        // The temp file sits beside the target, so the final move stays on one filesystem.
        val tmp = path.resolveSibling(path.fileName.toString() + ".allavel-tmp")
        BufferedOutputStream(Files.newOutputStream(tmp)).use { it.write(encode(file)) }
        if (Files.exists(path)) {
            val old = path.resolveSibling(path.fileName.toString() + "_old")
            // This is a copy rather than a move, so servers.dat stays present until the replace;
            // any earlier backup is overwritten.
            Files.copy(path, old, StandardCopyOption.REPLACE_EXISTING)
        }
        // Move last, after the temp file is fully written and the backup taken. With ATOMIC_MOVE a
        // reader sees either the old or the new file, and an unsupported atomic move throws,
        // leaving servers.dat as it was.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Add a server unless one with the same ip (trimmed, case-insensitive) is already
     * listed; a hidden duplicate is un-hidden instead. Returns the result.
     */
    @Synchronized
    fun add(path: Path, name: String, ip: String): AddResult {
        // Add and write share this object's lock, so concurrent adds within this process cannot
        // both miss a duplicate; write re-enters it.
        val file = read(path)
        // Surrounding spaces and case are ignored, e.g. " MC.Example.com " matches
        // "mc.example.com".
        val existingIndex = file.servers.indexOfFirst { it.ip.trim().equals(ip.trim(), ignoreCase = true) }
        if (existingIndex >= 0) {
            val existing = file.servers[existingIndex]
            if (!existing.hidden) return AddResult.ALREADY_PRESENT
            // The server is already listed but hidden, so un-hide it rather than no-op.
            // Only `hidden` (and a blank name) change; every other field and unknown key
            // survives (copy() + raw NBT preservation).
            val servers = file.servers.toMutableList()
            servers[existingIndex] = existing.copy(
                name = existing.name.ifBlank { name },
                hidden = false,
            )
            write(path, file.copy(servers = servers))
            return AddResult.UNHIDDEN
        }
        write(path, file.copy(servers = file.servers + SavedServer(name = name, ip = ip)))
        return AddResult.ADDED
    }

    enum class AddResult { ADDED, ALREADY_PRESENT, UNHIDDEN }
}
