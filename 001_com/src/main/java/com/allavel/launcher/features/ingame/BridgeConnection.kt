package com.allavel.launcher.features.ingame

import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Connexion Bridge côté launcher. Chaque frame sortante est encodée puis confiée
 * au thread `allavel-bridge-writer` via une file bornée ; l'appelant ne bloque
 * donc jamais sur l'écriture réseau.
 *
 * Si la file est pleine, la connexion est fermée. Les envois arrivant après la
 * fermeture sont ignorés sans exception.
 */
internal class BridgeConnection(
  private val socket: Socket,
  queueSize: Int = 256,
) {
  // Frames en attente d'écriture par le writer.
  private val queue = ArrayBlockingQueue<ByteArray>(queueSize)
  private val closed = AtomicBoolean(false)
  /**
   * Set only by closeAfterFlush; it makes the writer poll without waiting and stop as soon as the
   * queue is empty.
   */
  private val draining = AtomicBoolean(false)

  private val writer =
    thread(isDaemon = true, name = "allavel-bridge-writer") {
      try {
        val stream = socket.getOutputStream()
        while (!closed.get()) {
          // En vidage, on sort dès que la file est vide ; sinon on attend au plus 1 s.
          val payload =
            (if (draining.get()) queue.poll() else queue.poll(1, TimeUnit.SECONDS))
              ?: if (draining.get()) break else continue
          // Le sentinel poussé par `closeAfterFlush` n'a pas de payload
          if (payload.isEmpty()) continue
          stream.write(payload)
          stream.flush()
        }
      } catch (e: Exception) {
        // fermeture immédiate ci-dessous
      }
      close()
    }

  val isOpen: Boolean get() = !closed.get() && !socket.isClosed

  /**
  * Envoie un `event` asynchrone au client Bridge, avec `type=event` et `event=`[name].
  *
  * @param name nom de l'event.
  * @param data payload additionnel — un champ `type` ou `event` dans [data] est ignoré.
  */
  fun push(name: String, data: JsonObject = JsonObject(emptyMap())) {
    val frame =
      buildJsonObject {
        // Les champs de `data` d'abord, sauf `type`/`event` qui sont toujours
        // fixés ici : un appelant ne peut pas les falsifier.
        for ((key, value) in data) {
          if (key != "type" && key != "event") put(key, value)
        }
        put("type", "event")
        put("event", name)
      }
    send(frame)
  }

  internal fun send(message: JsonObject) {
    if (!isOpen) return
    // One frame per line: compact JSON text never holds a raw newline, so the trailing "\n"
    // delimits frames.
    val result = queue.offer((message.toString() + "\n").toByteArray(Charsets.UTF_8))
    if (!result) close()
  }

  internal fun close() {
    // compareAndSet closes the socket once, even when send, the writer and closeAfterFlush race to
    // close.
    if (closed.compareAndSet(false, true)) runCatching { socket.close() }
    // The writer calls close() on its way out; only another thread needs to interrupt a writer
    // waiting in poll.
    if (Thread.currentThread() != writer) writer.interrupt()
  }

  /** Laisse le writer vider la file (au plus [timeoutMs] ms) avant de fermer. */
  internal fun closeAfterFlush(timeoutMs: Long = 2_000) {
    if (closed.get()) return
    draining.set(true)
    queue.offer(ByteArray(0)) // réveille le writer ; offer ne bloque pas si la file est pleine
    // If the timeout elapses first, close() runs anyway and frames still queued are dropped.
    writer.join(timeoutMs)
    close()
  }
}
