package com.allavel.launcher.core.storage

import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * OS-keychain-backed [SecretStore] with an [EncryptedFileSecretStore] as [fallback]. The keychain
 * is null when the OS keyring can't be created at all; a call failing with a [LinkageError] turns
 * it off for the rest of the process, while any other failing call, or a write that doesn't read
 * back the same value, only sends that operation to [fallback]. An existing keychain entry takes
 * precedence over the file, and a successful keychain write clears the stale file copy.
 *
 * Secrets are scoped per data root: the installed launcher's data dir keeps the bare service
 * name [SERVICE], while any other data dir gets its own "Allavel Launcher (data dir <hash>)"
 * namespace.
 */
class KeychainSecretStore internal constructor(
    keychain: Keychain?,
    private val fallback: EncryptedFileSecretStore,
    private val service: String = SERVICE,
) : SecretStore {

    private val log: Logger = LoggerFactory.getLogger(KeychainSecretStore::class.java)

    /** Nulled for the whole process on the first link failure (see [failed]). */
    @Volatile private var keychain: Keychain? = keychain
    val keychainAvailable: Boolean get() = keychain != null

    private val warned = AtomicBoolean(false)

    /**
     * Records a failed keychain call; the caller then uses the encrypted file. After a
     * [LinkageError] the keychain is disabled process-wide and a warning is logged. Other
     * failures are logged as a warning the first time and at DEBUG afterwards.
     */
    private fun failed(operation: String, key: String, e: Throwable) {
        if (e is LinkageError) {
            keychain = null
            log.warn(
                "OS keychain cannot be used ({} {}: {}); secrets use the encrypted file store from now on",
                operation, key, e.toString(),
            )
        } else if (warned.compareAndSet(false, true)) {
            // get is not synchronized, so compareAndSet keeps concurrent first failures to a
            // single warning.
            log.warn("Keychain {} failed for {} ({}); using the encrypted file store", operation, key, e.toString())
        } else {
            log.debug("Keychain {} failed for {} ({}); using the encrypted file store", operation, key, e.toString())
        }
    }

    override fun get(key: String): String? {
        keychain?.let {
            try {
                // A null result falls through to the encrypted file, as does a read error that
                // JavaKeyring maps to null.
                it.get(service, key)?.let { value -> return value }
            } catch (e: Exception) {
                failed("read", key, e)
            } catch (e: LinkageError) {
                failed("read", key, e)
            }
        }
        return fallback.get(key)
    }

    @Synchronized
    override fun put(key: String, value: String) {
        keychain?.let { kc ->
            try {
                kc.set(service, key, value)
                // Reading the value back confirms the keychain really stored it before the file
                // copy is dropped.
                if (kc.get(service, key) == value) {
                    // Stale fallback copies must not shadow rotated or intentionally removed
                    // secrets after the next normal read prefers the keychain entry again.
                    runCatching { fallback.delete(key) }
                        .onFailure { log.warn("Could not clear the file copy of {} ({})", key, it.toString()) }
                    return
                }
                log.info("Keychain did not round-trip secret {}; using encrypted file", key)
            } catch (e: Exception) {
                failed("write", key, e)
            } catch (e: LinkageError) {
                failed("write", key, e)
            }
            // Not guarded: if the file write fails too, put throws to the caller.
            fallback.put(key, value)
            // A half-written keychain entry must not shadow the good file copy next read
            // (get checks the keychain first). Unreachable after a link failure (keychain is
            // nulled), and a secondary failure must never turn a working fallback into an error.
            keychain?.let { kc ->
                try {
                    kc.delete(service, key)
                } catch (_: Exception) {
                } catch (_: LinkageError) {
                }
            }
            return
        }
        fallback.put(key, value)
    }

    @Synchronized
    override fun delete(key: String) {
        keychain?.let { kc ->
            try {
                kc.delete(service, key)
            } catch (_: PasswordAccessException) {
                // No value stored under this key is the success case of a delete, not a failure.
            } catch (e: Exception) {
                failed("delete", key, e)
            } catch (e: LinkageError) {
                failed("delete", key, e)
            }
        }
        // A stale fallback copy must never resurrect a secret the user removed.
        fallback.delete(key)
    }

    companion object {
        /** Keychain service name for the installed launcher's data dir (see [serviceFor]). */
        const val SERVICE = "Allavel Launcher"

        /**
         * Creates the store for [dataRoot]. If the OS keyring can't be created, the store works
         * from the encrypted file alone.
         */
        fun create(
            dataRoot: Path,
            installRoot: Path = LauncherPaths.platformRoot(),
        ): KeychainSecretStore {
            val log = LoggerFactory.getLogger(KeychainSecretStore::class.java)
            // runCatching also catches Errors, so a keyring that fails to link at creation leaves
            // the keychain null.
            val keychain = runCatching { Keychain.JavaKeyring(Keyring.create()) }
                .onFailure { log.warn("OS keychain unavailable ({}); secrets use the encrypted file store", it.toString()) }
                .getOrNull()
            val service = serviceFor(dataRoot, installRoot)
            // A non-default service means secrets stored under the installed data dir are not
            // visible here.
            if (service != SERVICE) {
                log.info("Data dir {} is not the installed launcher's: keychain entry \"{}\"", dataRoot, service)
            }
            return KeychainSecretStore(
                keychain,
                EncryptedFileSecretStore(dataRoot.resolve("secrets.enc"), dataRoot.resolve("secrets.key")),
                service,
            )
        }

        /**
         * The keychain service name for secrets rooted at [dataRoot]: the bare [SERVICE] when it is
         * [installRoot] (normalized absolute paths, compared case-insensitively on Windows),
         * otherwise [SERVICE] tagged with the first 12 hex digits of the path's SHA-256.
         */
        fun serviceFor(
            dataRoot: Path,
            installRoot: Path,
            windows: Boolean = Platform.current.os == OsFamily.WINDOWS,
        ): String {
            // Trailing separators are trimmed so "/data/" and "/data" map to the same service. On
            // Windows "C:\Launcher\" and "c:\launcher" match as well.
            fun key(p: Path) = p.toAbsolutePath().normalize().toString().trimEnd('/', '\\')
                .let { if (windows) it.lowercase() else it }
            if (key(dataRoot) == key(installRoot)) return SERVICE
            // The digest uses the same normalized (and on Windows lowercased) string as the
            // comparison. Two spellings of one directory therefore share a namespace. Kotlin's
            // toByteArray encodes as UTF-8.
            val hash = MessageDigest.getInstance("SHA-256").digest(key(dataRoot).toByteArray())
                .joinToString("") { "%02x".format(it) }.take(12)
            return "$SERVICE (data dir $hash)"
        }
    }
}
