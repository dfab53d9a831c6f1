/*
 * Keeps a string-to-string map as one AES-GCM encrypted JSON blob. Every get, put and delete reads
 * and decrypts the whole file, and every write re-encrypts the whole map under a fresh IV and
 * swaps it in through a temporary file. A key is generated only when no store file exists yet. A
 * truncated store, a missing or damaged key, or failed decryption moves the store aside with a
 * timestamp suffix, and reading then continues as empty. Public methods synchronize on the
 * instance, so a read and its following write never interleave within one object.
 */
package com.allavel.launcher.core.storage

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * A [SecretStore] backed by a local file encrypted with AES-GCM. The key is
 * kept Base64-encoded in [keyFile]; the 12-byte IV is prepended to the
 * ciphertext.
 */
open class EncryptedFileSecretStore(
    private val file: Path,
    private val keyFile: Path,
) : SecretStore {

    private val log = LoggerFactory.getLogger(EncryptedFileSecretStore::class.java)

    private val random = SecureRandom()
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    @Synchronized
    override operator fun get(key: String): String? = readAll()[key]

    @Synchronized
    override fun put(key: String, value: String) {
        // Read-modify-write: if the store was just quarantined, readAll returns empty, so the
        // saved map holds only this entry.
        writeAll(readAll() + (key to value))
    }

    @Synchronized
    override fun delete(key: String) {
        val all = readAll()
        // Skipping the write for an absent key means deleting from a missing store creates neither
        // a store nor a key.
        if (key in all) writeAll(all - key)
    }

    private fun secretKey(createIfMissing: Boolean): SecretKeySpec {
        if (Files.exists(keyFile)) {
            // Treat undecodable or wrongly sized contents as a bad key.
            val key = try {
                Base64.getDecoder().decode(Files.readString(keyFile).trim())
            } catch (e: IllegalArgumentException) {
                null
            }
            if (key != null && key.size in VALID_KEY_SIZES) return SecretKeySpec(key, "AES")
            if (!createIfMissing) throw UnusableKeyException("Secret key file is damaged")
        } else if (!createIfMissing) {
            throw UnusableKeyException("Secret key file is missing")
        }

        // Reached when no usable key exists and createIfMissing is set; a damaged key file is
        // overwritten here by the atomic replace below.
        Files.createDirectories(keyFile.parent)
        val key = ByteArray(32).also(random::nextBytes)
        val temp = keyFile.resolveSibling(keyFile.fileName.toString() + ".tmp")
        Files.deleteIfExists(temp)
        Files.createFile(temp)
        // Permissions are narrowed before the key bytes are written; failures are ignored by
        // restrictPermissions.
        restrictPermissions(temp)
        Files.writeString(temp, Base64.getEncoder().encodeToString(key))
        AtomicFiles.replace(temp, keyFile)
        return SecretKeySpec(key, "AES")
    }

    private fun readAll(): Map<String, String> {
        if (!Files.exists(file)) return emptyMap()
        val bytes = Files.readAllBytes(file)
        // The first 12 bytes are the IV, so a file of 12 bytes or fewer carries no ciphertext or
        // tag.
        if (bytes.size <= 12) {
            quarantine(IllegalArgumentException("Secret store is truncated"))
            return emptyMap()
        }
        // An unusable key is recovered from like scrambled data: retire the
        // key file too, so that a fresh one starts a consistent vault.
        val key = try {
            // Reading never creates a key, since a new key could not decrypt the existing data.
            secretKey(createIfMissing = false)
        } catch (e: UnusableKeyException) {
            quarantine(e)
            if (Files.exists(keyFile)) {
                // The key file gets the same timestamp-suffix treatment; after this neither file
                // remains, so the next writeAll generates a new key.
                runCatching { Files.move(keyFile, keyFile.resolveSibling("${keyFile.fileName}.corrupt-${System.currentTimeMillis()}")) }
            }
            return emptyMap()
        }

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128-bit tag, and the IV is bytes 0..11; a 60-byte file yields 48 bytes of ciphertext
            // and tag for doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            val plain = cipher.doFinal(bytes, 12, bytes.size - 12)
            Json.decodeFromString(mapSerializer, plain.decodeToString())
        } catch (e: IOException) {
            // I/O failures propagate instead of being treated as corruption, so an unreadable file
            // is not moved aside.
            throw e
        } catch (e: Exception) {
            // Scrambled or written under another key: move it aside rather
            // than failing or overwriting it on the next save.
            quarantine(e)
            emptyMap()
        }
    }

    /** Signals that this store's key file is missing or unreadable. */
    private class UnusableKeyException(message: String) : Exception(message)

    private fun quarantine(cause: Exception) {
        val stamp = System.currentTimeMillis()
        val aside = file.resolveSibling("${file.fileName}.corrupt-$stamp")
        try {
            Files.move(file, aside)
            log.warn("Secret store {} could not be decrypted ({}); moved to {} and starting empty",
                file.fileName, cause.javaClass.simpleName, aside.fileName)
        } catch (e: Exception) {
            log.warn("Secret store {} could not be decrypted ({}) and could not be moved aside ({})",
                file.fileName, cause.javaClass.simpleName, e.javaClass.simpleName)
        }
    }

    private fun writeAll(values: Map<String, String>) {
        Files.createDirectories(file.parent)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // put and delete run readAll first, so a store whose key was unusable has already been
        // moved aside and a fresh key is made here.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(createIfMissing = !Files.exists(file)), GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(Json.encodeToString(mapSerializer, values).encodeToByteArray())
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        // File layout is the 12-byte IV followed by the ciphertext with its 16-byte tag, matching
        // the offsets used in readAll.
        Files.write(tmp, iv + ciphertext)
        restrictPermissions(tmp)
        AtomicFiles.replace(tmp, file)
    }

    private fun restrictPermissions(path: Path) {
        // On file systems without POSIX permissions the call fails and is silently ignored.
        runCatching { Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------")) }
    }

    private companion object {
        /** AES key lengths the cipher accepts: 128-, 192- and 256-bit. */
        val VALID_KEY_SIZES = setOf(16, 24, 32)
    }
}
