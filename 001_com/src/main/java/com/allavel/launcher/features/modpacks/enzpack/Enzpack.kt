/*
 * Reads and writes a single-file pack container. The file starts with a fixed signature, a
 * major-version byte and a codec byte. Three varints follow: dictionary size, manifest length and
 * total uncompressed length. Then comes one raw LZMA2 stream holding the encoded manifest and
 * every blob back to back, and a 32-byte SHA-256 of all earlier bytes ends the file. open checks
 * the file, parses the header from its first bytes, hashes the whole file against the trailer, and
 * decodes only the manifest. readBlobs then re-streams the file, checking each blob's length and
 * hash in turn. write and writeContainer produce the same layout through a ".part" sibling.
 */
package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.BoundedInputStream
import com.allavel.launcher.i18n.UiText
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.DigestInputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import kotlin.io.path.inputStream
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tukaani.xz.FinishableWrapperOutputStream
import org.tukaani.xz.LZMA2InputStream
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZIOException

object Enzpack {
    const val EXTENSION = "enzpack"
    const val MIME = "application/vnd.allavel.pack"
    /**
     * Eight-byte signature at offset 0, compared both by isEnzpack and by readHeader.
     */
    val MAGIC = byteArrayOf(0x89.toByte(), 'E'.code.toByte(), 'N'.code.toByte(), 'Z'.code.toByte(), 'P'.code.toByte(), 'A'.code.toByte(), 'C'.code.toByte(), 'K'.code.toByte())

    const val MAJOR = 1
    const val MINOR = 1
    const val CODEC_LZMA2 = 1

    val KNOWN_FEATURES = emptySet<String>()

    /**
     * Size of the SHA-256 trailer; every compressed-region length is computed as file size minus
     * TRAILER minus the header length.
     */
    const val TRAILER = 32
    const val MAX_FILE_BYTES = 2L * 1024 * 1024 * 1024
    const val MAX_MANIFEST_BYTES = 8 * 1024 * 1024
    const val MAX_TOTAL_BYTES = 4L * 1024 * 1024 * 1024
    const val MAX_BLOB_BYTES = 1024L * 1024 * 1024
    const val MAX_DICT = 64 * 1024 * 1024
    const val MAX_BLOBS = 50_000
    const val MAX_ENTRIES = 50_000
    const val MAX_ICON_BYTES = 256L * 1024
    /**
     * The ratio check applies only above this declared total: a 1 GiB total in 4 MiB of compressed
     * data gives 256 > 200 and is rejected.
     */
    const val RATIO_FLOOR = 64L * 1024 * 1024
    const val MAX_RATIO = 200L

    /**
     * Compares only the leading bytes: a shorter file yields a shorter array, so false, and any
     * I/O failure also gives false.
     */
    fun isEnzpack(path: Path): Boolean = runCatching {
        path.inputStream().use { it.readNBytes(MAGIC.size).contentEquals(MAGIC) }
    }.getOrDefault(false)

    fun isEnzpackName(name: String): Boolean =
        name.lowercase().endsWith(".$EXTENSION")

    fun open(path: Path, readIcon: Boolean = false, maxFileBytes: Long = MAX_FILE_BYTES): EnzpackFile {
        // Symlinks and anything that is not a regular file are refused without following links.
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw EnzpackException(UiText.of(EnzpackStrings.notEnzpack))
        }
        val size = Files.size(path)
        if (size > maxFileBytes) throw EnzpackException(UiText.of(EnzpackStrings.tooLarge, maxFileBytes / (1024 * 1024)))
        val header = FileChannel.open(path, StandardOpenOption.READ).use { ch ->
            val buf = ByteBuffer.allocate(minOf(size, 64L).toInt())
            while (buf.hasRemaining() && ch.read(buf) > 0) Unit
            readHeader(buf.array().copyOf(buf.position()), size)
        }
        // Cheap header checks run first; only then is the whole file hashed against its trailer.
        verifyTrailer(path, size)
        return decode(path, header, size) { stream ->
            val manifest = EnzpackManifest.decode(stream.readExactly(header.manifestBytes)).validated()
            checkSizes(header, manifest)
            // Only an icon stored as the first blob can be read right after the manifest.
            val iconBytes = if (readIcon && manifest.icon == 0) {
                val bytes = stream.readExactly(manifest.blobs[0].size.toInt())
                // An icon whose hash does not match yields null rather than failing the open.
                if (Hashing.sha256(bytes) == manifest.blobs[0].sha256) bytes else null
            } else {
                null
            }
            EnzpackFile(path, header, manifest, size, iconBytes)
        }
    }

    /**
     * Expects a pack returned by open, whose header and manifest are already checked. Each blob
     * reaches onBlob as a stream capped at blob.size that hashes what passes through. The callback
     * may read part or none of it, because the rest is drained before the check.
     */
    suspend fun readBlobs(
        pack: EnzpackFile,
        onBlob: suspend (index: Int, blob: EnzBlob, content: InputStream) -> Unit,
    ) {
        val h = pack.header
        val file = pack.path
        file.inputStream().use { raw ->
            try {
                raw.skipNBytes(h.streamOffset.toLong())
                // Caps decoder input at the compressed region, so the trailer bytes can never be
                // read as LZMA2 data.
                val bounded = BoundedInputStream(BufferedInputStream(raw, 65536), pack.fileSize - TRAILER - h.streamOffset)
                val lz = lzma(bounded, h.dictSize)
                // The manifest was decoded by open, so here it is only consumed to reach the first
                // blob.
                lz.readExactly(h.manifestBytes)
                pack.manifest.blobs.forEachIndexed { i, blob ->
                    currentCoroutineContext().ensureActive()
                    val sha = MessageDigest.getInstance("SHA-256")
                    val section = BoundedInputStream(lz, blob.size)
                    val view = DigestInputStream(section, sha)
                    onBlob(i, blob, view)
                    view.transferTo(OutputStream.nullOutputStream())
                    // Nonzero remaining means the stream ended before the declared blob size;
                    // either that or a hash mismatch names the blob's index.
                    if (section.remaining != 0L || with(Hashing) { sha.digest().toHex() } != blob.sha256) {
                        throw EnzpackException(UiText.of(EnzpackStrings.blobMismatch, i))
                    }
                }
                // After the last blob the stream must end, with nothing left before the trailer.
                finish(lz, bounded)
            } catch (e: EOFException) {
                throw damaged(e)
            } catch (e: XZIOException) {
                throw damaged(e)
            }
        }
    }

    internal fun readHeader(head: ByteArray, fileSize: Long): EnzpackHeader {
        // At least the signature plus the version and codec bytes are needed.
        if (head.size < MAGIC.size + 2 || !head.copyOf(MAGIC.size).contentEquals(MAGIC)) {
            throw EnzpackException(UiText.of(EnzpackStrings.notEnzpack))
        }
        val major = head[MAGIC.size].toInt() and 0xFF
        if (major != MAJOR) {
            throw EnzpackException(UiText.of(EnzpackStrings.newerFormat, major))
        }
        val codec = head[MAGIC.size + 1].toInt() and 0xFF
        if (codec != CODEC_LZMA2) {
            throw EnzpackException(UiText.of(EnzpackStrings.unknownCodec, codec))
        }
        var p = MAGIC.size + 2
        // Little-endian base-128: seven bits per byte, low group first, high bit set while more
        // follow, at most nine bytes. For example, 0x80 0x40 gives 0x40 shl 7 = 8192. Running past
        // the buffer or a tenth byte reports a damaged header.
        fun varint(): Long {
            var v = 0L
            var shift = 0
            while (p < head.size && shift <= 56) {
                val b = head[p++].toInt() and 0xFF
                v = v or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return v
                shift += 7
            }
            throw EnzpackException(UiText.of(EnzpackStrings.damaged, "header"))
        }
        val dict = varint()
        val manifest = varint()
        val total = varint()
        if (dict < 4096 || dict > MAX_DICT) {
            throw EnzpackException(UiText.of(EnzpackStrings.bomb))
        }
        if (manifest < 2 || manifest > MAX_MANIFEST_BYTES) {
            throw EnzpackException(UiText.of(EnzpackStrings.manifestTooLarge))
        }
        // Blobs follow the manifest inside the same total, so total can never be below the
        // manifest length.
        if (total < manifest || total > MAX_TOTAL_BYTES) {
            throw EnzpackException(UiText.of(EnzpackStrings.bomb))
        }
        // Here p equals the stream offset, just past the third varint, so this is the compressed
        // byte count.
        val compressed = fileSize - TRAILER - p
        if (compressed < 1) {
            throw EnzpackException(UiText.of(EnzpackStrings.damaged, "truncated"))
        }
        if (total > RATIO_FLOOR && total / compressed > MAX_RATIO) {
            throw EnzpackException(UiText.of(EnzpackStrings.bomb))
        }
        // Casting dict and manifest to Int is exact, since they are capped at 64 MiB and 8 MiB.
        return EnzpackHeader(major, codec, dict.toInt(), manifest.toInt(), total, p)
    }

    /** The last [TRAILER] bytes hold the SHA-256 of everything before them. */
    private fun verifyTrailer(path: Path, size: Long) {
        val digest = MessageDigest.getInstance("SHA-256")
        val recorded = ByteArray(TRAILER)
        path.inputStream().use { input ->
            val buf = ByteArray(65536)
            // readHeader has already required at least one compressed byte, so left starts
            // positive.
            var left = size - TRAILER
            while (left > 0) {
                val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) throw EnzpackException(UiText.of(EnzpackStrings.damaged, "truncated"))
                digest.update(buf, 0, n)
                left -= n
            }
            // The last TRAILER bytes are the recorded digest; a short read means the file ended
            // early.
            if (input.readNBytes(recorded, 0, TRAILER) != TRAILER) {
                throw EnzpackException(UiText.of(EnzpackStrings.damaged, "truncated"))
            }
        }
        if (!MessageDigest.isEqual(digest.digest(), recorded)) {
            throw EnzpackException(UiText.of(EnzpackStrings.checksumMismatch))
        }
    }

    private fun checkSizes(h: EnzpackHeader, m: EnzpackManifest) {
        // Example: a 500-byte manifest with blobs of 1000 and 2000 bytes needs a header total of
        // exactly 3500.
        val sum = m.blobs.sumOf { it.size }
        if (h.manifestBytes + sum != h.totalBytes) {
            throw EnzpackException(UiText.of(EnzpackStrings.damaged, "sizes"))
        }
    }

    /**
     * Opens its own stream; EOF and XZ errors raised while block reads are turned into a
     * damaged-pack error.
     */
    private fun <T> decode(path: Path, h: EnzpackHeader, fileSize: Long, block: (InputStream) -> T): T {
        return path.inputStream().use { raw ->
            raw.skipNBytes(h.streamOffset.toLong())
            val bounded = BoundedInputStream(BufferedInputStream(raw, 65536), fileSize - TRAILER - h.streamOffset)
            try {
                block(lzma(bounded, h.dictSize))
            } catch (e: EOFException) {
                throw damaged(e)
            } catch (e: XZIOException) {
                throw damaged(e)
            }
        }
    }

    /**
     * Raw LZMA2 with no XZ framing, so the reader must get the same dictionary size the writer
     * used.
     */
    private fun lzma(input: InputStream, dict: Int): InputStream =
        LZMA2InputStream(input, dict)

    private fun finish(lz: InputStream, bounded: BoundedInputStream) {
        val end = try {
            lz.read()
        } catch (e: IOException) {
            throw damaged(e)
        }
        // -1 confirms the LZMA2 end marker was reached, and zero remaining confirms no compressed
        // bytes sit between it and the trailer.
        if (end != -1 || bounded.remaining != 0L) {
            throw EnzpackException(UiText.of(EnzpackStrings.damaged, "trailing data"))
        }
    }

    /**
     * The cause is kept, but the shown text is capped at 120 characters or falls back to the
     * exception's class name.
     */
    private fun damaged(e: Exception): EnzpackException =
        EnzpackException(
            UiText.of(
                EnzpackStrings.damaged,
                e.message?.take(120) ?: e.javaClass.simpleName,
            ),
            e,
        )

    private fun InputStream.readExactly(n: Int): ByteArray {
        // readNBytes returns fewer than n only at end of stream.
        val bytes = readNBytes(n)
        if (bytes.size != n) {
            throw EnzpackException(UiText.of(EnzpackStrings.damaged, "truncated stream"))
        }
        return bytes
    }

    suspend fun write(
        out: Path,
        manifest: EnzpackManifest,
        sources: List<BlobSource>,
        onProgress: (Float) -> Unit = {},
    ) {
        // Sources pair with manifest blobs by index; each must deliver exactly the declared size
        // and hash.
        require(sources.size == manifest.blobs.size)
        val manifestBytes = manifest.encode()
        if (manifestBytes.size > MAX_MANIFEST_BYTES) {
            throw EnzpackException(UiText.of(EnzpackStrings.manifestTooLarge))
        }
        val total = manifestBytes.size.toLong() + manifest.blobs.sumOf { it.size }
        val dict = dictSizeFor(total)
        writeContainer(out, dict, manifestBytes.size.toLong(), total) { lz ->
            lz.write(manifestBytes)
            var done = 0L
            val buf = ByteArray(65536)
            manifest.blobs.forEachIndexed { idx, blob ->
                currentCoroutineContext().ensureActive()
                val sha = MessageDigest.getInstance("SHA-256")
                var fed = 0L
                sources[idx].open().use { input ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        fed += n
                        // A source that grows stops the loop before its extra chunk is hashed or
                        // written, so fed differs from blob.size below.
                        if (fed > blob.size) break
                        sha.update(buf, 0, n)
                        lz.write(buf, 0, n)
                    }
                }
                if (fed != blob.size || with(Hashing) { sha.digest().toHex() } != blob.sha256) {
                    // The throw leaves writeContainer's body, which deletes the partial output.
                    throw EnzpackException(UiText.of(EnzpackStrings.changedDuringExport, idx))
                }
                done += blob.size
                // Example: with total 4000, finishing a 1000-byte first blob reports 0.25.
                onProgress((done.toDouble() / maxOf(total, 1)).toFloat().coerceIn(0f, 1f))
            }
        }
    }

    /**
     * The header goes through a digest stream, the LZMA2 data follows it, and then the digest is
     * written to the raw stream, unhashed. The hash therefore covers exactly what verifyTrailer
     * rehashes. major and codec can be overridden.
     */
    internal suspend fun writeContainer(
        out: Path,
        dict: Int,
        manifestBytes: Long,
        totalBytes: Long,
        major: Int = MAJOR,
        codec: Int = CODEC_LZMA2,
        body: suspend (OutputStream) -> Unit,
    ) {
        Files.createDirectories(out.toAbsolutePath().parent)
        val part = out.resolveSibling(out.name + ".part")
        try {
            BufferedOutputStream(part.outputStream(), 65536).use { raw ->
                val sha = MessageDigest.getInstance("SHA-256")
                val hashed = DigestOutputStream(raw, sha)
                hashed.write(MAGIC)
                hashed.write(major)
                hashed.write(codec)
                hashed.writeVarint(dict.toLong())
                hashed.writeVarint(manifestBytes)
                hashed.writeVarint(totalBytes)
                val options = LZMA2Options(9).apply {
                    dictSize = dict
                    niceLen = 273
                    depthLimit = 512
                }
                // finish() ends the LZMA2 data, and NonClosing keeps the encoder from closing
                // hashed, so the trailer can still be written afterwards.
                val lz = options.getOutputStream(FinishableWrapperOutputStream(NonClosing(hashed)))
                body(lz)
                lz.finish()
                hashed.flush()
                raw.write(sha.digest())
            }
            // The real name appears only after the stream is fully written and closed, replacing
            // any file already there.
            Files.move(part, out, StandardCopyOption.REPLACE_EXISTING)
        } catch (t: Throwable) {
            // On any failure, cancellation included, the partial file is removed, delete errors
            // are ignored, and the original error is rethrown.
            runCatching { Files.deleteIfExists(part) }
            throw t
        }
    }

    /**
     * Smallest power of two not below total, from 4096 up to an 8 MiB cap; 100000 gives 131072 and
     * 50 MiB gives 8 MiB, always within readHeader's range.
     */
    internal fun dictSizeFor(total: Long): Int {
        var d = 4096L
        while (d < total && d < WRITER_MAX_DICT) d = d shl 1
        return d.toInt()
    }
    const val WRITER_MAX_DICT = 8 * 1024 * 1024

    /**
     * Inverse of readHeader's varint: 8192 is written as 0x80 then 0x40.
     */
    private fun OutputStream.writeVarint(value: Long) {
        var v = value
        while (v >= 0x80) {
            write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        write(v.toInt())
    }

    /**
     * Each open() call starts a fresh stream on the file.
     */
    fun fileSource(file: Path): BlobSource = BlobSource { file.inputStream() }

    internal fun target(gameDir: Path, path: String): Path = Archives.safeResolve(gameDir, path)

    /** Write a declared file byte-for-byte, never replacing anything. */
    internal fun writeNew(target: Path, data: InputStream) {
        Files.createDirectories(target.parent)
        // CREATE_NEW fails if anything already exists at target, and NOFOLLOW_LINKS keeps a link
        // there from being followed; data is copied in 64 KiB chunks and left open for the caller.
        target.outputStream(
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { data.copyTo(it, 65536) }
    }

    /**
     * close only flushes, so the encoder cannot close the hashing stream beneath it; array writes
     * are forwarded whole instead of byte by byte.
     */
    private class NonClosing(out: OutputStream) : FilterOutputStream(out) {
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
        override fun close() = flush()
    }
}
