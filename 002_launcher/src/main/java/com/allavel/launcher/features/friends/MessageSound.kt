package com.allavel.launcher.features.friends

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import org.slf4j.LoggerFactory

/**
 * Notification sound for messages: a short two-note chime synthesized as PCM
 * and played through the default audio device (no assets, no OS notification sound).
 */
object MessageSound {
    private val log = LoggerFactory.getLogger(MessageSound::class.java)

    @Volatile
    private var lastPlayed = 0L

    const val SAMPLE_RATE = 44100f

    /** Two-note chime (E6 -> A6) as 16-bit mono little-endian PCM. */
    fun pcm(): ByteArray {
        val notes = listOf(1318.5, 1760.0)
        // 3969 samples per note, about 90 ms at 44100 Hz; the buffer holds two bytes per sample.
        val noteSamples = (SAMPLE_RATE * 0.09).toInt()
        val fade = 441
        val out = ByteArray(notes.size * noteSamples * 2)
        var o = 0
        for (freq in notes) {
            for (i in 0 until noteSamples) {
                // A linear 441-sample (10 ms) ramp at both note edges avoids clicks; the middle
                // stays at 1.
                val envelope = min(1.0, min(i, noteSamples - 1 - i).toDouble() / fade)
                val v = (sin(2.0 * PI * freq * i / SAMPLE_RATE) * envelope * 0.18 * Short.MAX_VALUE).toInt()
                // Low byte first, matching the little-endian format opened in play().
                out[o++] = (v and 0xFF).toByte()
                out[o++] = ((v shr 8) and 0xFF).toByte()
            }
        }
        return out
    }

    /** Plays the chime (at most once per second). Failures are logged, not thrown. */
    fun play() {
        val now = System.currentTimeMillis()
        if (now - lastPlayed < 1000L) return
        lastPlayed = now
        // drain() blocks until playback ends, so it runs on a daemon thread that never keeps the
        // JVM alive.
        Thread(
            {
                try {
                    val data = pcm()
                    val format = AudioFormat(SAMPLE_RATE, 16, 1, true, false)
                    AudioSystem.getSourceDataLine(format).use { line ->
                        line.open(format)
                        line.start()
                        line.write(data, 0, data.size)
                        line.drain()
                    }
                } catch (e: Throwable) {
                    log.debug("Message sound unavailable: {}", e.toString())
                }
            },
            "allavel-message-sound",
        ).apply { isDaemon = true }.start()
    }
}
