package com.allavel.launcher.auth.microsoft

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import kotlin.text.Charsets

/**
 * Xbox proof-of-possession request signing.
 *
 * The signed buffer is byte-for-byte:
 *
 * ```
 * int32be(policyVersion = 1) 0x00
 * int64be(windowsFileTime = (epochSeconds + 11644473600) * 10_000_000) 0x00
 * ascii(METHOD)        0x00
 * utf8(uri.path)       0x00
 * utf8(authorization)  0x00
 * rawBody              0x00
 * ```
 *
 * i.e. each variable-length field is NUL-terminated, the body is appended raw + a final NUL.
 * The signature is ES256 (SHA256withECDSA, P-1363 / raw `r‖s`, 64 bytes). The `Signature`
 * header value is:
 *
 * ```
 * int32be(policyVersion = 1) int64be(windowsFileTime) signature64
 * ```
 */
object XboxRequestSigner {
    /**
     * This value is written into both the signed bytes and the header, and verify rejects any
     * other value.
     */
    const val POLICY_VERSION = 1

    /** The constant offset mapping Unix epoch seconds onto a Windows FILETIME tick count. */
    private const val EPOCH_DIFF_SECONDS = 11_644_473_600L

    /** Windows FILETIME (100-ns ticks since 1601) for the given Unix [epochSeconds]. */
    fun fileTime(epochSeconds: Long): Long = (epochSeconds + EPOCH_DIFF_SECONDS) * 10_000_000L

    /**
     * The exact bytes fed to the signer. [path] is the request *path*, not the full URL;
     * [authorization] is the `Authorization` header value.
     */
    fun signedData(
        fileTime: Long,
        method: String,
        path: String,
        authorization: String,
        body: ByteArray,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        // ByteBuffer writes big-endian by default, which gives the int32be and int64be layout.
        out.write(ByteBuffer.allocate(4).putInt(POLICY_VERSION).array()); out.write(0)
        out.write(ByteBuffer.allocate(8).putLong(fileTime).array()); out.write(0)
        // Any non-ASCII character in the method is encoded as '?'.
        out.write(method.toByteArray(Charsets.US_ASCII)); out.write(0)
        out.write(path.toByteArray(Charsets.UTF_8)); out.write(0)
        out.write(authorization.toByteArray(Charsets.UTF_8)); out.write(0)
        // An empty body still gets its terminating NUL.
        out.write(body); out.write(0)
        return out.toByteArray()
    }

    /**
     * Builds the `Signature` header value (Base64 of `policyVersion || fileTime || signature(64)`).
     */
    fun sign(
        key: PrivateKey,
        fileTime: Long,
        path: String,
        body: ByteArray,
        authorization: String = "",
        method: String = "POST",
    ): String {
        // P1363 format yields a fixed 64-byte r||s for a P-256 key instead of variable-length DER,
        // and verify depends on that size.
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
            initSign(key)
            update(signedData(fileTime, method, path, authorization, body))
        }.sign() // 64-byte raw r||s
        // The header is 4 + 8 + 64 = 76 bytes, which is 104 base64 characters.
        val buffer = ByteBuffer.allocate(4 + 8 + signature.size)
            .putInt(POLICY_VERSION)
            .putLong(fileTime)
            .put(signature)
        return Base64.getEncoder().encodeToString(buffer.array())
    }

    /** Decodes a `Signature` header value and checks it against [key]. */
    fun verify(
        key: PublicKey,
        header: String,
        path: String,
        body: ByteArray,
        authorization: String = "",
        method: String = "POST",
    ): Boolean {
        // Input that is not valid base64 throws IllegalArgumentException here rather than
        // returning false.
        val sig = Base64.getDecoder().decode(header)
        // Checking the length first guarantees the reads below cannot underflow.
        if (sig.size != 4 + 8 + 64) return false
        val buf = ByteBuffer.wrap(sig)
        if (buf.int != POLICY_VERSION) return false
        val fileTime = buf.long
        val raw = ByteArray(64).also { buf.get(it) }
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
            initVerify(key)
            update(signedData(fileTime, method, path, authorization, body))
        }
        return verifier.verify(raw)
    }
}
