package com.allavel.launcher.game.launch

import com.allavel.launcher.core.platform.ProcessOutput
import java.util.concurrent.TimeUnit

/**
 * [StringRegistry] backed by `reg.exe`.
 *
 * A single, fixed, transient `reg.exe` child per operation; its combined output
 * is fully collected.
 *
 * [exec] runs the command and returns its exit code + combined output. It is
 * injectable so the parse + failure logic can run without touching the real
 * registry; the default spawns `reg.exe` via ProcessBuilder.
 */
class RegExeRegistry(
    val key: String = HKCU_KEY,
    private val exec: (List<String>) -> RegResult = ::runReg,
) : StringRegistry {

    override fun read(name: String): String? {
        val r = exec(arrayOf("reg", "query", key, "/v", name).toList())
        if (r.exitCode != 0) return null // value (or key) absent ⇒ no prior entry
        // Exit 0 without a matching REG_SZ line yields "" rather than null, so the value still
        // counts as present.
        return parseQuery(r.output, name) ?: ""
    }

    override fun write(name: String, data: String) {
        // /f overwrites an existing value without a prompt.
        val r = exec(
            arrayOf("reg", "add", key, "/v", name, "/t", "REG_SZ", "/d", data, "/f").toList(),
        )
        if (r.exitCode != 0) error("reg add failed (${r.exitCode}): ${r.output.trim()}")
    }

    override fun delete(name: String) {
        val r = exec(arrayOf("reg", "delete", key, "/v", name, "/f").toList())
        if (r.exitCode != 0) error("reg delete failed (${r.exitCode}): ${r.output.trim()}")
    }

    companion object {
        /** Per-user GPU-preference key (current user). */
        const val HKCU_KEY = "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences"

        /**
         * Extract the `REG_SZ` value for [name] from `reg query` output. The line
         * is `    <name>    REG_SZ    <data>`; match the name token then
         * take the remainder after the type word.
         */
        fun parseQuery(output: String, name: String): String? =
            output.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.startsWith(name, ignoreCase = true) &&
                    it.substring(name.length).trimStart().startsWith("REG_SZ") }
                ?.let { line ->
                    val rest = line.substring(name.length).trimStart()
                    // Only surrounding whitespace is trimmed, so spaces inside the data survive.
                    rest.removePrefix("REG_SZ").trim()
                }

        fun runReg(command: List<String>): RegResult {
            // Merging stderr into output lets failure messages reach the error text in write and
            // delete.
            val p = ProcessBuilder(command).redirectErrorStream(true).start()
            val done = ProcessOutput.collect(p, 15, TimeUnit.SECONDS)
            // A missing exit code becomes -1, so read returns null and write or delete throw.
            return RegResult(done.exitCode ?: -1, done.output)
        }
    }
}
