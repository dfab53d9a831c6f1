package com.allavel.launcher.features.hosting.tunnel

import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * SPKI certificate pinning of the link to a relay node.
 *
 * A pin is `sha256/` followed by the standard base64 of the SHA-256 of the
 * certificate's SubjectPublicKeyInfo. It is an ALLOWLIST applied to the TLS
 * leaf certificate: the peer must present a certificate whose SPKI pin is
 * one of the pins the relay announced. Certificate chain validation is not
 * performed; the pin verifies the peer against its public key.
 */
object RelayPins {

    /**
     * A SHA-256 digest is 32 bytes, which standard base64 writes as 43 characters plus one '=' of
     * padding, 44 in all.
     */
    private val PIN = Regex("^sha256/[A-Za-z0-9+/]{43}=$")

    /** The `sha256/<b64>` pin of a certificate: SHA-256 over its public key DER. */
    fun pinOf(cert: X509Certificate): String {
        // publicKey.encoded is the DER SubjectPublicKeyInfo, so a new certificate over the same
        // key keeps the same pin.
        val spki = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
        return "sha256/" + Base64.getEncoder().encodeToString(spki)
    }

    /** Whether [pin] has the exact format of an SPKI pin. */
    fun isValid(pin: String): Boolean = PIN.matches(pin)

    /**
     * Runs the TLS handshake over [raw] pinned to [pins], and returns the
     * established socket. A peer whose leaf certificate pins to none of
     * [pins], or who presents no certificate at all, fails the handshake
     * with a [TunnelPinException]. An empty [pins] closes [raw] and refuses
     * before any handshake.
     *
     * [relay] is this leg's `host:port`, named in that exception.
     */
    fun handshake(raw: Socket, host: String, port: Int, pins: List<String>, relay: String): SSLSocket {
        // With nothing to match against, refuse and report that no pin was received, rather than
        // connect without a check.
        if (pins.isEmpty()) {
            raw.close()
            throw TunnelPinException(relay = relay, got = null, expected = pins)
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(PinTrustManager(pins)), null)
        // autoClose is true, so closing the SSL socket also closes raw.
        val ssl = ctx.socketFactory.createSocket(raw, host, port, true) as SSLSocket
        try {
            val params = ssl.sslParameters
            // No hostname check: the pin is what authenticates the node.
            params.endpointIdentificationAlgorithm = null
            // Send the host as SNI, except for an IP literal, which SNI does not allow.
            if (!isIpLiteral(host)) params.serverNames = listOf(SNIHostName(host))
            ssl.sslParameters = params
            // The handshake runs here so that a pin refusal surfaces inside this try, not on the
            // first read or write.
            ssl.startHandshake()
            return ssl
        } catch (handshakeError: SSLException) {
            runCatching { ssl.close() }
            // A PinTrustManager refusal arrives wrapped; unwrap to the
            // Mismatch to report it as a pin error.
            val pinned = generateSequence(handshakeError as Throwable) { it.cause }
                .filterIsInstance<Mismatch>()
                .firstOrNull()
            // The exception names the pin that was seen and the whole allowlist.
            if (pinned != null) throw TunnelPinException(relay = relay, got = pinned.got, expected = pins)
            throw handshakeError
        } catch (other: Exception) {
            // Any other failure also closes the socket before it propagates.
            runCatching { ssl.close() }
            throw other
        }
    }

    /** Whether [host] is an IP literal (contains ':' or only digits and dots), which takes no SNI. */
    private fun isIpLiteral(host: String): Boolean =
        host.contains(':') || host.all { it.isDigit() || it == '.' }

    /**
     * A trust manager that accepts a peer only when its leaf certificate's
     * SPKI pin is in the allowlist. Chain and hostname are not validated.
     */
    class PinTrustManager(private val pins: List<String>) : X509ExtendedTrustManager() {

        private fun check(chain: Array<X509Certificate>?) {
            // Only the first certificate, the peer's own, is pinned. The rest of the chain is
            // ignored.
            val leaf = chain?.firstOrNull()
                ?: throw CertificateException("the relay node sent no certificate")
            val got = pinOf(leaf)
            // This is an exact string match, so an allowed pin must equal pinOf's output character
            // for character.
            if (got !in pins) throw Mismatch(got)
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = check(chain)
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
        /**
         * This manager only serves the client end of the link and never accepts a client
         * certificate.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = throw CertificateException("no client certificates")
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("no client certificates")
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("no client certificates")
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** The pin the peer presented did not match any announced pin. */
    class Mismatch(val got: String) : CertificateException("TLS pin mismatch: $got")
}
