package com.allavel.launcher.features.servers.protocol

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.util.Hashtable
import javax.naming.Context
import javax.naming.NamingException
import javax.naming.directory.InitialDirContext
import org.slf4j.LoggerFactory

/**
 * Resolves the conventional `_minecraft._tcp` SRV record so that a server reached at
 * `play.example.com` behind a redirect (e.g. pointing at `mc.example.net:25566`) is polled at
 * the address the game would actually join, not the bare domain.
 *
 * A missing or unusable record returns null, so the caller falls back to the configured host.
 */
object SrvLookup {

    private val log = LoggerFactory.getLogger(SrvLookup::class.java)

    /**
     * Evaluated once when the object is first used; a missing os.name property counts as
     * non-Windows.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    fun minecraft(host: String): ServerAddress.Target? {
        val name = "_minecraft._tcp.$host"
        if (windows) {
            try {
                // The library is loaded on first use, and a failed load is not cached, so each
                // call retries it and logs again before falling back.
                return WindowsDns.srv(name)
            } catch (e: LinkageError) {
                log.warn("dnsapi.dll unavailable ({}); using the JNDI DNS provider", e.toString())
            }
        }
        return jndi(name)
    }

    /**
     * Fallback resolver: the JDK's JNDI DNS provider — used on non-Windows platforms, and when
     * `dnsapi.dll` cannot be loaded on Windows.
     */
    internal fun jndi(name: String): ServerAddress.Target? = try {
        val env = Hashtable<String, String>()
        env[Context.INITIAL_CONTEXT_FACTORY] = "com.sun.jndi.dns.DnsContextFactory"
        // Bound the resolver so a slow DNS provider cannot stall the status poll.
        env["com.sun.jndi.dns.timeout.initial"] = "2000"
        env["com.sun.jndi.dns.timeout.retries"] = "1"

        val context = InitialDirContext(env)
        try {
            val attribute = context.getAttributes(name, arrayOf("SRV")).get("SRV")
            val record = attribute?.get()?.toString()
            // Anything other than exactly four whitespace-separated fields yields null.
            val parts = record?.trim()
                ?.split(Regex("\\s+"))
                ?.takeIf { it.size == 4 }

            // SRV rdata is "priority weight port target"; only the first record returned is used.
            parts?.let { target(host = it[3], port = it[2].toIntOrNull()) }
        } finally {
            // Closed in finally so the context is released even when the record is unusable.
            context.close()
        }
    } catch (e: NamingException) {
        // A missing name, an absent SRV record and a resolver timeout all surface as
        // NamingException and mean "no redirect".
        null
    }

    /**
     * Turns an SRV rdata `target` into an address, or null when the target is unusable (missing
     * host, or a port outside 1..65535).
     */
    internal fun target(host: String?, port: Int?): ServerAddress.Target? {
        // The FQDN's trailing dot is dropped, e.g. "mc.example.net." becomes "mc.example.net"; a
        // bare "." becomes empty and is rejected.
        val h = host?.trimEnd('.')?.takeIf { it.isNotEmpty() } ?: return null
        val p = port?.takeIf { it in 1..65535 } ?: return null
        return ServerAddress.Target(h, p)
    }

    /**
     * Windows System DNS API, loaded lazily so non-Windows platforms never touch the library.
     */
    object WindowsDns {

        interface Dnsapi : StdCallLibrary {
            fun DnsQuery_W(
                name: WString,
                type: Short,
                options: Int,
                extra: Pointer?,
                results: PointerByReference,
                reserved: Pointer?,
            ): Int

            fun DnsRecordListFree(list: Pointer, freeType: Int)
        }

        private val api by lazy { Native.load("dnsapi", Dnsapi::class.java) }

        private const val DNS_TYPE_SRV: Short = 33
        private const val DNS_QUERY_STANDARD = 0
        private const val DNS_FREE_RECORD_LIST = 1

        fun srv(name: String): ServerAddress.Target? {
            val result = PointerByReference()
            val status = api.DnsQuery_W(WString(name), DNS_TYPE_SRV, DNS_QUERY_STANDARD, null, result, null)

            // Any non-zero status means there is no usable SRV answer.
            if (status != 0) return null
            // A success status with no list returns before the try, so nothing needs freeing.
            val list = result.value ?: return null

            try {
                // DNS_RECORDW layout: pNext at 0, wType after two pointers, the SRV data
                // (pNameTarget, then priority, weight, port) after the 16-byte header fields.
                val p = Native.POINTER_SIZE.toLong()
                // Example: on 64-bit, p = 8, so the data starts at 32, with priority at 40, weight
                // at 42 and port at 44; on 32-bit it starts at 24.
                val dataOffset = 2 * p + 16

                // Lowest priority wins; among equals, the highest weight.
                var best: Triple<Int, Int, ServerAddress.Target>? = null
                var record: Pointer? = list
                while (record != null) {
                    // Answers can include other record types, such as CNAMEs, which are skipped.
                    if (record.getShort(2 * p) == DNS_TYPE_SRV) {
                        // The fields are unsigned 16-bit, so without the 0xFFFF mask a port of
                        // 65535 would read as -1.
                        val target = target(
                            host = record.getPointer(dataOffset)?.getWideString(0),
                            port = record.getShort(dataOffset + p + 4)
                                .toInt() and 0xFFFF,
                        )
                        val priority = record.getShort(dataOffset + p)
                            .toInt() and 0xFFFF
                        val weight = record.getShort(dataOffset + p + 2)
                            .toInt() and 0xFFFF

                        // On a full tie, the first record seen is kept.
                        if (target != null &&
                            (best == null || priority < best.first ||
                                (priority == best.first && weight > best.second))
                        ) {
                            best = Triple(priority, weight, target)
                        }
                    }
                    record = record.getPointer(0)
                }
                return best?.third
            } finally {
                // Freed even if reading a record throws; the host names were already copied into
                // Java strings.
                api.DnsRecordListFree(list, DNS_FREE_RECORD_LIST)
            }
        }
    }
}
