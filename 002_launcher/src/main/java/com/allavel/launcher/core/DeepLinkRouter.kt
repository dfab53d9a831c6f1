package com.allavel.launcher.core

import org.slf4j.LoggerFactory
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes `allavel://<host>/<path>` deep links to whichever feature registered a handler for
 * that host. Host matching is case-insensitive.
 *
 * Links can arrive in two ways:
 * - At startup, in the process args -> [dispatchArgs].
 * - While already running -> [dispatch] is called directly.
 *
 * A link for a host that has no handler yet is queued and logged, and replayed once a handler
 * for that host registers.
 */
class DeepLinkRouter {
  private val log = LoggerFactory.getLogger(DeepLinkRouter::class.java)
  private val handlers = ConcurrentHashMap<String, (URI) -> Unit>()
  private val pending = CopyOnWriteArrayList<URI>()
  private val lock = Any()

  /**
   * Register [handler] for [host]. Any link for this host that arrived before the handler was
   * registered is replayed immediately, in arrival order.
   */
  fun register(host: String, handler: (URI) -> Unit) {
    val queued: List<URI>
    // Registering and draining share one lock with the check-and-queue in dispatch, so no link is
    // queued after this drain and left stranded.
    synchronized(lock) {
      handlers[host.lowercase()] = handler
      queued = pending.filter { it.host.equals(host, ignoreCase = true) }
      pending.removeAll(queued.toSet())
    }
    // The handler runs outside the lock, so it can call back into the router without deadlocking.
    queued.forEach(handler)
  }

  fun unregister(host: String) {
    // After this, new links for the host are queued again until another handler registers.
    handlers.remove(host.lowercase())
  }

  fun dispatchArgs(args: List<String>) = args.filter(::isDeepLink).forEach(::dispatch)

  /**
   * Parses [link] as a URI and dispatches it to the handler registered for its host. A malformed
   * link is logged and dropped. A link that arrives before anything has registered for its host
   * is queued and replayed by [register] rather than dropped.
   */
  fun dispatch(link: String) {
    val uri = runCatching { URI(link.trim()) }.getOrNull()
    val host = uri?.host
    // For a relative URI the scheme is null, and the null-safe equals returns false, so it is
    // rejected here.
    if (uri == null || !uri.scheme.equals("allavel", ignoreCase = true) || host.isNullOrBlank()) {
      // Log only the length, never the link itself: it may carry sensitive parameters.
      log.warn("Ignoring malformed link ({} characters)", link.length)
      return
    }

    val handler: ((URI) -> Unit)?
    synchronized(lock) {
      handler = handlers[host.lowercase()]
      if (handler == null) pending.add(uri)
    }
    if (handler == null) {
      log.info(
        "Queued link {}://{}{} until a handler for '{}' registers",
        uri.scheme,
        uri.host,
        uri.rawPath.orEmpty(),
        uri.host
      )
      return
    }
    handler(uri)
  }

  companion object {
    /**
     * Trims like dispatch does, so args with surrounding whitespace are still routed.
     */
    fun isDeepLink(arg: String) = arg.trim().startsWith("allavel://", ignoreCase = true)
  }
}
