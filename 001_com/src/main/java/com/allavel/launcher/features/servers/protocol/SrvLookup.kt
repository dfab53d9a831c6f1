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
 * Raw DNS SRV lookups. JNDI's DNS provider covers the common case; on Windows a tiny JNA
 * binding to `dnsapi.dll` is tried first. [minecraft] returns the real host and port to dial
 * for `host`, or null when no record exists.
 */
internal object SrvLookup {
    private val log = LoggerFactory.getLogger(SrvLookup::class.java)
    /**
     * A missing os.name counts as not Windows, so only JNDI is used.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    fun minecraft(host: String): ServerAddress.Target? {
        val name = "_minecraft._tcp.$host"
        return if (windows) {
            try {
                WindowsDns.srv(name)
            } catch (e: LinkageError) {
                // Binding unavailable: fall back to JNDI.
                log.warn("dnsapi.dll unavailable ({}); using the JNDI DNS provider", e.toString())
                // Native.load runs lazily on the first WindowsDns call, so a missing dnsapi.dll
                // surfaces here as UnsatisfiedLinkError.
                jndi(name)
            }
        } else {
            jndi(name)
        }
    }

    internal fun jndi(name: String): ServerAddress.Target? = try {
        val env = Hashtable<String, String>()
        env[Context.INITIAL_CONTEXT_FACTORY] = "com.sun.jndi.dns.DnsContextFactory"
        env["com.sun.jndi.dns.timeout.initial"] = "2000"
        env["com.sun.jndi.dns.timeout.retries"] = "1"
        val ctx = InitialDirContext(env)
        try {
            // The JNDI DNS provider renders an SRV record as "priority weight port target".
            val text = ctx.getAttributes(name, arrayOf("SRV")).get("SRV")?.get()?.toString()
            val fields = text?.trim()?.split(Regex("\\s+"))
            if (fields != null && fields.size == 4) {
                // "0 5 25565 mc.example.com." gives port 25565 and the host with its trailing dot
                // removed by target; a non-numeric port becomes null.
                target(host = fields[3], port = fields[2].toIntOrNull())
            } else {
                null
            }
        } finally {
            ctx.close()
        }
    } catch (e: NamingException) {
        // A missing record, a timeout and any other naming failure all return null.
        null
    }

    /**
     * Validates a DNS answer: a blank target or a port outside 1..65535 yields null.
     */
    internal fun target(host: String?, port: Int?): ServerAddress.Target? {
        // The root-terminating dot of a DNS name is dropped, so "." alone becomes empty and is
        // rejected.
        val h = host?.trimEnd('.') ?: return null
        if (h.isEmpty()) return null
        val p = port ?: return null
        if (p !in 1..65535) return null
        return ServerAddress.Target(h, p)
    }

    /** SRV via `dnsapi.dll`; the lowest priority (then highest weight) wins. */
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
            val out = PointerByReference()
            // Any nonzero status is treated as no record.
            if (api.DnsQuery_W(WString(name), DNS_TYPE_SRV, DNS_QUERY_STANDARD, null, out, null) != 0) return null
            val head = out.value ?: return null
            try {
                // DNS_RECORDW: pNext@0, pName@ptr, wType@2*ptr, Data@2*ptr+16;
                // the SRV Data block is { pNameTarget@+0, wPriority@+ptr, wWeight@+ptr+2, wPort@+ptr+4 }.
                val p = Native.POINTER_SIZE.toLong()
                // The data block sits at 2*ptr+16: offset 32 with 8-byte pointers, 24 with 4-byte
                // pointers.
                val data = 2 * p + 8 + 8
                var best: Triple<Int, Int, ServerAddress.Target>? = null
                var rec: Pointer? = head
                while (rec != null) {
                    // Other record types in the answer list are skipped.
                    if (rec.getShort(2 * p) == DNS_TYPE_SRV) {
                        val host = rec.getPointer(data)?.getWideString(0)
                        // getShort is signed; masking turns a stored 40000 back into 40000 instead
                        // of -25536.
                        val port = rec.getShort(data + p + 4).toInt() and 0xFFFF
                        val target = target(host, port)
                        val prio = rec.getShort(data + p).toInt() and 0xFFFF
                        val weight = rec.getShort(data + p + 2).toInt() and 0xFFFF
                        // Lowest priority wins, with the highest weight breaking the tie.
                        if (target != null && (best == null || prio < best.first || (prio == best.first && weight > best.second))) {
                            best = Triple(prio, weight, target)
                        }
                    }
                    // pNext at offset 0; null ends the list.
                    rec = rec.getPointer(0)
                }
                return best?.third
            } finally {
                // Freed in finally even if a read throws; host names were already copied into
                // Kotlin strings.
                api.DnsRecordListFree(head, DNS_FREE_RECORD_LIST)
            }
        }
    }
}
