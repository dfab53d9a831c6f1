package com.allavel.launcher.game.launch

import com.allavel.launcher.core.platform.ProcessOutput
import java.util.concurrent.TimeUnit

/** Registry access via `reg.exe`; values are passed as separate process arguments. */
class RegExeRegistry(
    /** Default: the per-app DirectX GPU preferences key. */
    val key: String = "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences",
    private val exec: (List<String>) -> RegResult = ::runReg,
) : StringRegistry {

    override fun read(name: String): String? {
        val r = exec(listOf("reg", "query", key, "/v", name))
        if (r.exitCode != 0) return null
        // The query succeeded, so the value exists. A value that is not REG_SZ yields "" rather
        // than null.
        return parseQuery(r.output, name).orEmpty()
    }

    override fun write(name: String, data: String) {
        // /f overwrites without a prompt.
        val r = exec(listOf("reg", "add", key, "/v", name, "/t", "REG_SZ", "/d", data, "/f"))
        check(r.exitCode == 0) { "reg add failed (${r.exitCode}): ${r.output.trim()}" }
    }

    override fun delete(name: String) {
        val r = exec(listOf("reg", "delete", key, "/v", name, "/f"))
        check(r.exitCode == 0) { "reg delete failed (${r.exitCode}): ${r.output.trim()}" }
    }

    companion object {
        /** Extracts the data from a `reg query` output line:  ` name   REG_SZ   value`. */
        fun parseQuery(output: String, name: String): String? {
            val line = output.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.startsWith(name, ignoreCase = true) && it.substring(name.length).trimStart().startsWith("REG_SZ") }
                ?: return null
            return line.substring(name.length).trimStart().removePrefix("REG_SZ").trim()
        }

        fun runReg(command: List<String>): RegResult {
            val proc = ProcessBuilder(command).redirectErrorStream(true).start()
            // A null exit code becomes -1, which read treats as absent and write/delete reject.
            val out = ProcessOutput.collect(proc, 15, TimeUnit.SECONDS)
            return RegResult(out.exitCode ?: -1, out.output)
        }
    }
}
