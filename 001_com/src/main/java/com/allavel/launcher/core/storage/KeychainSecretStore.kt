package com.allavel.launcher.core.storage

import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory

/**
 * Secrets in the OS keychain (`com.github.javakeyring`), with a per-key
 * fallback to [EncryptedFileSecretStore], so a keychain that is missing or
 * cannot load degrades to the file store instead of failing.
 *
 * A secret confirmed in the keychain has its file copy cleared, and a secret
 * written to the file has its keychain copy removed, so at most one copy of
 * a secret is kept.
 *
 * The service name scopes the keychain ENTRIES. It is "Allavel Launcher" for
 * the installed launcher's own data directory; any other data directory gets
 * its own namespace derived from its resolved path ([serviceFor]).
 */
class KeychainSecretStore(
    // Set to null once the keychain proves unusable. `@Volatile` because `get`
    // is not `@Synchronized` and must still see another thread's teardown.
    @Volatile private var keychain: Keychain?,
    private val fallback: EncryptedFileSecretStore,
    private val service: String = SERVICE
) : SecretStore {
    private val log = LoggerFactory.getLogger(KeychainSecretStore::class.java)
    private val warned = AtomicBoolean(false)

    // Whether the OS keychain is still in use.
    val keychainAvailable: Boolean get() = keychain != null

    private fun failed(operation: String, key: String, e: Throwable) {
        // LinkageError (a missing or mismatched native lib) is not an Exception,
        // so it sails past a `catch (Exception)`. The first one disables the
        // keychain for good.
        if (e is LinkageError) {
            // Nothing sets the field back, so once disabled the keychain stays off for this
            // instance's lifetime.
            keychain = null
            log.warn(
                "OS keychain cannot be used ({} {}: {}); secrets use the encrypted file store from now on",
                operation, key, e.toString()
            )
        } else if (warned.compareAndSet(false, true)) {
            log.warn("Keychain {} failed for {} ({}); using the encrypted file store", operation, key, e.toString())
        } else {
            log.debug("Keychain {} failed for {} ({}); using the encrypted file store", operation, key, e.toString())
        }
    }

    override fun get(key: String): String? {
        // Read the volatile field once, so the null check and the call use the same instance even
        // if another thread disables the keychain in between.
        val k = keychain
        if (k != null) {
            try {
                // A null from the keychain means no entry there, so the file store is still
                // consulted below.
                k.get(service, key)?.let { return it }
            } catch (e: Exception) {
                failed("read", key, e)
            } catch (e: LinkageError) {
                failed("read", key, e)
            }
        }
        return fallback.get(key)
    }

    /**
     * Store [value] under [key]: the keychain when it proves the value, the
     * encrypted file otherwise — never both. After writing, the key is read
     * back, and only a confirmed round-trip lets us delete the file copy.
     * Otherwise the file is (re)written first, then the keychain entry
     * carrying a STALE value is removed.
     *
     * @Synchronized serializes writes within this store.
     */
    @Synchronized
    override fun put(key: String, value: String) {
        val k = keychain
        if (k != null) {
            try {
                k.set(service, key, value)
                // A read-back that differs or returns null counts as unconfirmed and sends the
                // value to the file store.
                if (k.get(service, key) == value) {
                    // Confirmed durable in the keychain: any file copy left from
                    // an earlier degraded write is the stale duplicate.
                    try {
                        // A failure here is only logged, because the keychain already holds the
                        // current value.
                        fallback.delete(key)
                    } catch (e: Throwable) {
                        log.warn("Could not clear the file copy of {} ({})", key, e.toString())
                    }
                    return
                }
                log.info("Keychain did not round-trip secret {}; using encrypted file", key)
            } catch (e: Exception) {
                failed("write", key, e)
            } catch (e: LinkageError) {
                failed("write", key, e)
            }
            // The file is written before the keychain copy is removed, so a current copy exists at
            // every step.
            fallback.put(key, value)
            // Best-effort: drop any keychain copy that is now STALE — superseded
            // by the value just written to the file. Do not retry against a
            // doomed (LinkageError) session.
            if (keychain != null) {
                try {
                    k.delete(service, key)
                } catch (e: Exception) {
                    // Best-effort cleanup — the store already holds the current value.
                } catch (e: LinkageError) {
                    // As `get`: java.lang.Error is not an Exception.
                }
            }
            return
        }
        fallback.put(key, value)
    }

    /**
     * Remove [key] from the keychain and the file store; a failed keychain
     * delete still clears the file copy.
     */
    @Synchronized
    override fun delete(key: String) {
        keychain?.let { k ->
            try {
                // A refused or absent entry is not reported, since there is nothing to clean up.
                k.delete(service, key)
            } catch (_: PasswordAccessException) {
                // Absent, or the ACL refuses: nothing to remove.
            } catch (e: Exception) {
                failed("delete", key, e)
            } catch (e: LinkageError) {
                failed("delete", key, e)
            }
        }
        // This always runs, so the file copy is cleared even when the keychain delete failed or
        // the keychain is off.
        fallback.delete(key)
    }

    companion object {
        /** The entry namespace used for the installed launcher's own data directory. */
        const val SERVICE = "Allavel Launcher"

        /**
         * Entry namespace for [dataRoot]: [SERVICE] when it is the same
         * directory as [installRoot], otherwise one derived from a hash of its
         * resolved path.
         *
         * Paths are compared after normalizing and trimming trailing
         * separators, and case-insensitively on Windows.
         */
        fun serviceFor(
            dataRoot: Path,
            installRoot: Path,
            windows: Boolean = Platform.current.os == OsFamily.WINDOWS
        ): String {
            // Path.equals is literal: /opt/x and /opt/x/ are one directory, not two.
            fun key(p: Path): String =
                p.toAbsolutePath().normalize().toString().trimEnd('/', '\\').let { if (windows) it.lowercase() else it }

            val dir = key(dataRoot)
            // Only the install directory itself shares the fixed entry name; every other directory
            // is kept apart.
            if (dir == key(installRoot)) return SERVICE
            // SHA-256 gives 32 bytes, printed as 64 lowercase hex characters.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(dir.toByteArray())
                .joinToString("") { "%02x".format(it) }
            // Twelve hex characters keep 48 bits of the hash, giving a short name per directory.
            return "$SERVICE (data dir ${digest.take(12)})"
        }

        /**
         * Boot-time factory: probes the OS keychain once; if JNA cannot load
         * its native library — or the keychain service is down — degrades to
         * the encrypted file store.
         */
        fun create(dataRoot: Path, installRoot: Path = LauncherPaths.platformRoot()): KeychainSecretStore {
            val log = LoggerFactory.getLogger(KeychainSecretStore::class.java)
            val keychain = try {
                // The keychain is probed once here, and a failure leaves this store on the file
                // store from the start.
                Keychain.JavaKeyring(Keyring.create())
            } catch (e: Throwable) {
                // Not `Exception`: a LinkageError here is an Error and would
                // otherwise escape the factory.
                log.warn("OS keychain unavailable ({}); secrets use the encrypted file store", e.toString())
                null
            }
            val service = serviceFor(dataRoot, installRoot)
            // The log line only fires for a non-default namespace, which shows where secrets are
            // kept.
            if (service != SERVICE) {
                log.info("Data dir {} is not the installed launcher's: keychain entry \"{}\"", dataRoot, service)
            }
            return KeychainSecretStore(
                keychain = keychain,
                fallback = EncryptedFileSecretStore(dataRoot.resolve("secrets.enc"), dataRoot.resolve("secrets.key")),
                service = service
            )
        }
    }
}
