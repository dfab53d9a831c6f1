package com.allavel.launcher.features.perf

import com.allavel.launcher.core.net.launcherJson
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pure driver heuristics: vendor classification, the age/generic/software/virtual rules,
 * parsing each OS's own inventory (Windows CIM, glxinfo) and spotting a driver failure in
 * a crash report. Deterministic by construction — [today], not a wall clock.
 */
object GpuDriverRules {

    /** A driver older than this many days is flagged as out of date. */
    const val OUTDATED_DAYS = 730L // 2 years

    private val VIRTUAL = listOf("virtual", "remote", "parsec", "citrix", "idd", "dummy",
        "spacedesk", "meta ", "displaylink", "hyper-v")
    private val GENERIC = listOf("microsoft basic display", "microsoft basic render")
    private val SOFTWARE = listOf("llvmpipe", "softpipe", "swrast", "software rasterizer")

    /** Reporter text that points at the GPU/driver. */
    private val GL_FAILURES = listOf(
        "WGL: The driver does not appear to support OpenGL",
        "Pixel format not accelerated",
        "GLFW error 65543",
        "GLFW error 65542",
        "Couldn't set pixel format",
        "No OpenGL context found in the current thread",
    )

    fun vendorOf(text: String): GpuVendor {
        // Matching is case-insensitive and the first matching vendor wins.
        val t = text.lowercase()
        return when {
            "ven_10de" in t || "nvidia" in t -> GpuVendor.NVIDIA
            "ven_1002" in t || "ven_1022" in t || "amd" in t || "radeon" in t
                || "advanced micro devices" in t || "ati " in t -> GpuVendor.AMD
            "ven_8086" in t || "intel" in t -> GpuVendor.INTEL
            else -> GpuVendor.OTHER
        }
    }

    /** At most one warning per adapter; virtual and unknown-vendor adapters are never flagged as outdated. */
    fun assess(adapters: List<GpuAdapter>, today: LocalDate): List<DriverWarning> =
        adapters.mapNotNull { a ->
            val name = a.name.lowercase()
            // Order matters: generic and software renderers are flagged before the virtual and
            // vendor checks, and virtual adapters drop out before the age rule, so a virtual card
            // with a known vendor never gets an OUTDATED warning.
            when {
                GENERIC.any { it in name } -> DriverWarning(a, DriverProblem.GENERIC)
                SOFTWARE.any { it in name } -> DriverWarning(a, DriverProblem.SOFTWARE)
                VIRTUAL.any { it in name } -> null
                a.vendor == GpuVendor.OTHER -> null
                // No reported date means no age claim — never guess one into a warning.
                a.driverDate != null &&
                    ChronoUnit.DAYS.between(a.driverDate, today) > OUTDATED_DAYS ->
                        DriverWarning(a, DriverProblem.OUTDATED)
                else -> null
            }
        }

    /**
     * Case-insensitive substring match against anywhere in the message.
     */
    fun isDriverFailure(message: String): Boolean =
        GL_FAILURES.any { message.contains(it, ignoreCase = true) }

    /**
     * Windows CIM output may be a single object (one card) or an array (several),
     * so accept both.
     */
    fun parseWindows(json: String): List<GpuAdapter> {
        // Malformed JSON yields no adapters instead of throwing.
        val root = runCatching { launcherJson.parseToJsonElement(json) }.getOrNull() ?: return emptyList()
        val objects = when (root) {
            is JsonArray -> root.mapNotNull { it as? JsonObject }
            is JsonObject -> listOf(root)
            else -> emptyList()
        }
        return objects.mapNotNull { o ->
            val name = o.str("Name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            GpuAdapter(
                name = name.take(120),
                vendor = vendorOf(listOfNotNull(o.str("PNPDeviceID"), o.str("AdapterCompatibility"), name).joinToString(" ")),
                driverVersion = o.str("DriverVersion")?.take(40),
                driverDate = o.str("DriverDate")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() },
            )
        }
    }

    /** `glxinfo` prints the renderer in a labelled line; anything else is noise. */
    fun parseGlxinfo(output: String): List<GpuAdapter> {
        // Only the first renderer line is used, so this always yields at most one adapter.
        val renderer = output.lineSequence()
            .firstOrNull { it.trim().startsWith("OpenGL renderer string:") }
            ?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val version = output.lineSequence()
            .firstOrNull { it.trim().startsWith("OpenGL version string:") }
            ?.substringAfter(':')?.trim()
        return listOf(
            GpuAdapter(
                name = renderer.take(120),
                vendor = vendorOf(renderer),
                driverVersion = version?.take(80),
                driverDate = null, // glxinfo reports no driver date
            ),
        )
    }

    /**
     * Only JSON string values count; numbers, nulls, arrays and objects read as absent.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
