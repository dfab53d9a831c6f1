package com.allavel.launcher.core.platform

import androidx.compose.runtime.internal.StabilityInferred
import com.allavel.launcher.core.storage.AtomicFiles
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/**
 * App-wide single instance held by an OS file lock for the lifetime of the process.
 *
 * The lock file persists on disk; only the *kernel lock* is held, so terminating the process
 * releases it automatically.
 *
 * On a second launch [acquire] fails to take the lock and forwards its args to the primary over
 * loopback TCP, authenticated with a random handshake token read from an owner-only discovery file.
 * Requests are bounded in size, time and concurrency; rejected connections do not receive args.
 */
class SingleInstance private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
    private val ipcFile: Path,
) : AutoCloseable {

    private val logger = LoggerFactory.getLogger(SingleInstance::class.java)

    /**
     * The loopback server socket, held until [close]. The accept-loop thread started by [listen]
     * runs until it is closed.
     */
    private var server: ServerSocket? = null

    /**
     * Publishes the discovery file and accepts handshake + args on a daemon thread.
     *
     * Only [MAX_CONNECTIONS] IPC handlers may run at once; further connections are closed
     * immediately, so a peer that holds connections open cannot accumulate handler threads.
     */
    fun listen(onArgs: (List<String>) -> Unit) {
        // 24 random bytes give a 48-character lowercase hex token.
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // Bind LOOPBACK explicitly; the forwarder connects to the same numeric IPv4 address.
        val server = ServerSocket().apply {
            // Port 0 picks a free ephemeral port, which is published through the discovery file;
            // backlog is 16.
            bind(InetSocketAddress(LOOPBACK, 0), 16)
        }
        // Stored before the discovery file is written so close can shut it even if publishing
        // throws.
        this.server = server

        // Discovery shape: line 1 port, line 2 handshake token.
        writePrivate(ipcFile, "${server.localPort}\n$token\n")

        val slots = Semaphore(MAX_CONNECTIONS)
        thread(name = "single-instance-ipc", isDaemon = true) {
            while (!server.isClosed) {
                val socket = try {
                    server.accept()
                } catch (_: IOException) {
                    break // closed during shutdown
                }
                if (!slots.tryAcquire()) {
                    // At capacity: closing here does not block the accept loop and bounds threads.
                    runCatching { socket.close() }
                    continue
                }
                thread(name = "single-instance-ipc-client", isDaemon = true) {
                    try {
                        socket.use { handle(it, token, onArgs) }
                    } finally {
                        // Released in finally so a throwing handler or onArgs never leaks a slot.
                        slots.release()
                    }
                }
            }
        }
    }

    private fun handle(socket: Socket, token: String, onArgs: (List<String>) -> Unit) {
        try {
            // Makes read throw SocketTimeoutException every second, so readBounded re-checks the
            // deadline instead of blocking forever on a silent peer.
            socket.soTimeout = 1_000
            val lines = readBounded(
                socket.getInputStream(),
                deadline = System.currentTimeMillis() + REQUEST_DEADLINE_MS,
            )
            if (lines == null) {
                logger.warn("Rejected IPC connection: request too large or too slow")
                return
            }
            // A missing first line compares as empty bytes, which never equals the 48-character
            // token.
            val given = lines.firstOrNull()?.toByteArray(StandardCharsets.UTF_8) ?: ByteArray(0)
            // MessageDigest.isEqual does not stop at the first differing byte, so timing does not
            // reveal how much of a guess matched.
            if (!MessageDigest.isEqual(given, token.toByteArray(StandardCharsets.UTF_8))) {
                logger.warn("Rejected IPC connection with an invalid token")
                return
            }
            // Empty lines are discarded, so forwarded args are never empty strings.
            onArgs(lines.drop(1).filter { it.isNotEmpty() })
        } catch (failure: Throwable) {
            logger.warn("IPC read failed: {}", failure.toString())
        }
    }

    /**
     * Order matters: once the lock is released a new primary may publish its own discovery file,
     * so deleting ours after the release could remove that newer file.
     */
    override fun close() {
        // Stop IPC and remove the discovery file before releasing the kernel lock.
        runCatching { server?.close() }
        runCatching { Files.deleteIfExists(ipcFile) }
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    sealed interface Result {
        /** This process holds the lock and is the primary. */
        class Primary(val instance: SingleInstance) : Result

        /** The args were sent to the running primary over loopback. */
        data object Forwarded : Result

        /**
         * Another process holds the lock but could not be reached; the reason names the lock file.
         */
        class Failed(val reason: String) : Result
    }

    companion object {
        private val log = LoggerFactory.getLogger(SingleInstance::class.java)

        fun ipcFile(dataRoot: Path): Path = dataRoot.resolve("ipc").resolve("launcher.ipc")

        fun acquire(dataRoot: Path, args: List<String>): Result {
            Files.createDirectories(dataRoot)
            val lockFile = dataRoot.resolve("launcher.lock")
            val ipc = ipcFile(dataRoot)

            val channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // A lock already held within this JVM throws OverlappingFileLockException instead of
            // returning null; both mean another holder exists.
            val got = try {
                // tryLock returns null instead of blocking when another process holds the lock.
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            }
            if (got != null) {
                return Result.Primary(SingleInstance(channel, got, ipc))
            }

            // Another instance holds the lock: forward the args to it.
            channel.close()

            // About 20 × 250 ms, roughly five seconds, for the primary to publish its discovery
            // file and accept.
            repeat(20) {
                if (forward(ipc, args)) return Result.Forwarded
                Thread.sleep(250)
            }
            return Result.Failed("Another Allavel Launcher process is running but did not respond (lock: ${lockFile}).")
        }

        private fun forward(ipc: Path, args: List<String>): Boolean {
            return try {
                if (!Files.exists(ipc)) return false // primary is mid-startup: caller may retry
                val lines = Files.readAllLines(ipc)
                // A missing or malformed line throws, which is caught and returns false so the
                // caller retries.
                val port = lines[0].trim().toInt()
                val token = lines[1].trim()
                Socket(LOOPBACK, port).use { socket ->
                    val out = socket.getOutputStream()
                    val writer = BufferedWriter(OutputStreamWriter(out, StandardCharsets.UTF_8))
                    writer.write(token)
                    writer.write("\n")
                    args.forEach { arg ->
                        writer.write(arg.replace("\n", "").replace("\r", ""))
                        writer.write("\n")
                    }
                    writer.flush()
                }
                true
            } catch (failure: Throwable) {
                log.debug("Forwarding to primary instance failed: {}", failure.toString())
                false
            }
        }

        // Bounds on a single IPC request.
        const val MAX_REQUEST_BYTES = 64 * 1024
        const val REQUEST_DEADLINE_MS = 3_000L
        const val MAX_CONNECTIONS = 4

        /**
         * Reads until EOF. Returns `null` to reject the whole connection once more than
         * [MAX_REQUEST_BYTES] have arrived or [deadline] has passed.
         */
        internal fun readBounded(input: InputStream, deadline: Long): List<String>? {
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4_096)
            while (true) {
                if (System.currentTimeMillis() > deadline) {
                    return null
                }
                val read = try {
                    input.read(chunk)
                } catch (_: SocketTimeoutException) {
                    // Timeout only means no data yet; loop back to the deadline check.
                    continue
                }
                if (read < 0) {
                    break
                }
                buffer.write(chunk, 0, read)
                // Checked after writing, so up to one 4,096-byte chunk past the limit is buffered
                // before rejecting.
                if (buffer.size() > MAX_REQUEST_BYTES) {
                    return null
                }
            }
            // A trailing newline leaves an empty last element, which is dropped; "tok\na\n" gives
            // ["tok", "a"]. An empty request gives [], which fails the token check.
            return buffer.toString(StandardCharsets.UTF_8)
                .split('\n')
                .map { it.trimEnd('\r') }
                .dropLastWhile { it.isEmpty() }
        }

        internal fun writePrivate(file: Path, text: String) {
            val dir = file.parent
            val posix = dir.fileSystem.supportedFileAttributeViews().contains("posix")
            // createDirectories never tightens an already-existing directory, so its permissions
            // are set explicitly below.
            if (posix && !Files.isDirectory(dir)) {
                Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
            } else {
                Files.createDirectories(dir)
            }
            if (posix) {
                // Also tightens a directory that already existed with looser permissions.
                Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"))
            } else {
                // Non-POSIX filesystems get an owner-only ACL instead.
                ownerOnly(dir)
            }
            // The nanoTime suffix keeps temp names distinct; createFile fails rather than reusing
            // an existing file.
            val tmp = dir.resolve(".${file.fileName}.${System.nanoTime()}.tmp")
            if (posix) {
                // Permissions are applied at creation, so the token is never in a file others can
                // read.
                Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            } else {
                ownerOnly(Files.createFile(tmp))
            }
            Files.writeString(tmp, text)
            AtomicFiles.replace(tmp, file)
        }

        /** ACL-only "user only" for the non-POSIX path; a no-op when the filesystem has no ACL view. */
        private fun ownerOnly(path: Path) {
            runCatching {
                // This return leaves ownerOnly entirely when no ACL view exists.
                val acl = Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return
                acl.acl = listOf(
                    AclEntry.newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(acl.owner)
                        .setPermissions(AclEntryPermission.entries.toSet())
                        .build(),
                )
            }.onFailure { log.debug("Could not restrict {}: {}", path, it.toString()) }
        }

        // Always 127.0.0.1, never resolved by name.
        private val LOOPBACK: InetAddress = InetAddress.getByAddress("localhost", byteArrayOf(127, 0, 0, 1))
    }
}
