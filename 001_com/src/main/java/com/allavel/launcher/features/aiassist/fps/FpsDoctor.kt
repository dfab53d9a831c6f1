/*
 * Collects performance facts for an instance and carries out FPS fixes on its game directory or
 * settings. facts() reads the latest log, the newest crash report, options.txt, shader state and
 * machine specs on the IO dispatcher and packs them into FpsFacts, using the crash report only for
 * a GPU name the log lacks. apply() dispatches on the FpsFix kind, editing options.txt, shader
 * config files, memory settings or a mod's enabled state, and returns the message to show. Every
 * fix except SetMemory is refused while the game session is active.
 */
package com.allavel.launcher.features.aiassist.fps

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.crashFixer
import com.allavel.launcher.features.gameprofiles.OptionsFile
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.instances.Instance

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gathers performance facts about an instance (machine specs, installed mods, graphics
 * options, recent lag from the log) and applies FPS fixes.
 */
class FpsDoctor(private val services: AppServices) {

    /** True while the instance is playing. */
    fun gameRunning(instanceId: String): Boolean =
        services.launcher.sessions.value[instanceId]?.state?.value?.isActive == true

    suspend fun facts(instance: Instance): FpsFacts {
        val mods = services.crashFixer.mods(instance)
        return withContext(Dispatchers.IO) {
            val gameDir = services.instances.gameDir(instance.id)
            val log = FpsRules.lastLog(gameDir)
            // GPU name from the newest crash report, used when the log does not name one.
            val crashGpu = runCatching {
                // A missing or unreadable crash-reports folder raises inside runCatching, so
                // crashGpu becomes null; a folder with no .txt file also yields null.
                Files.list(gameDir.resolve("crash-reports")).use { files ->
                    files.filter { it.fileName.toString().endsWith(".txt") }
                        .max(compareBy<Path> { file ->
                            Files.getLastModifiedTime(file)
                        })
                        .orElse(null)
                }?.let { crash ->
                    FpsRules.gpuFrom(Files.newBufferedReader(crash).use { reader ->
                        val buffer = CharArray(200_000)
                        // A single read scans at most 200,000 characters; on an empty file read
                        // returns -1, which coerceAtLeast(0) turns into an empty string.
                        String(buffer, 0, reader.read(buffer).coerceAtLeast(0))
                    })
                }
            }.getOrNull()
            // Without an options.txt file the options map is empty.
            val options = gameDir.resolve("options.txt")
                .takeIf { it.isRegularFile() }
                ?.let { OptionsFile.parse(Files.readString(it)) }
                ?: emptyMap()
            val (lagCount, lagWorst) = FpsRules.lagFrom(log)
            // Only the com.sun variant exposes total physical memory; otherwise the cast gives
            // null and so does the memory fact. For example, 17179869184 bytes divided by 1048576
            // gives 16384 MB.
            val os = ManagementFactory.getOperatingSystemMXBean()
                as? com.sun.management.OperatingSystemMXBean
            FpsFacts(
                instance.loader,
                instance.minecraftVersion,
                Runtime.getRuntime().availableProcessors(),
                os?.totalMemorySize?.div(1024 * 1024),
                instance.settings.maxMemoryMb
                    ?: services.settings.current.defaultMaxMemoryMb,
                FpsRules.gpuFrom(log) ?: crashGpu,
                mods,
                options,
                FpsRules.shadersOn(gameDir),
                lagCount,
                lagWorst)
        }
    }

    /** Applies a fix and returns the message to show. */
    suspend fun apply(instance: Instance, fix: FpsFix): UiText {
        val gameDir = services.instances.gameDir(instance.id)
        // Only memory changes may be applied while the game runs.
        if (fix !is FpsFix.SetMemory && gameRunning(instance.id))
            throw UserFacingException(UiText.of(EnzicaStrings.fpsCloseGame))
        return withContext(Dispatchers.IO) { when (fix) {
            is FpsFix.SetOption -> {
                val file = gameDir.resolve("options.txt")
                // A missing options file is treated as empty text before FpsRules.setOption
                // rewrites it, and the directory is created so the write has a parent.
                val current = if (file.isRegularFile()) Files.readString(file) else ""
                Files.createDirectories(gameDir)
                Files.writeString(file, FpsRules.setOption(current, fix.key, fix.value))
                UiText.of(EnzicaStrings.fpsOptionSet, fix.key, fix.value)
            }
            is FpsFix.SetMemory -> {
                services.instances.updateSettings(instance.id) {
                    // The minimum is capped at the new maximum: a minimum of 4096 with a new max
                    // of 2048 becomes 2048, and a null minimum stays null.
                    it.copy(maxMemoryMb = fix.maxMb,
                        minMemoryMb = it.minMemoryMb?.coerceAtMost(fix.maxMb)) }
                UiText.of(EnzicaStrings.fpsMemorySet, fix.maxMb)
            }
            FpsFix.TurnOffShaders -> {
                val configDir = gameDir.resolve("config")
                // Only config files that exist are rewritten; the message is returned even when
                // neither file is present.
                listOf("iris.properties", "oculus.properties")
                    .map { configDir.resolve(it) }
                    .filter { it.isRegularFile() }
                    .forEach { Files.writeString(it, FpsRules.shadersOff(Files.readString(it))) }
                UiText.of(EnzicaStrings.fpsShadersOff)
            }
            is FpsFix.DisableMod -> {
                // The mods are rescanned and matched by base name against the fix's file name, so
                // a mod removed since the facts were gathered raises modGone.
                val entry = services.content.scan(instance.id)
                    .ofKind(ContentKind.MODS)
                    .firstOrNull { it.baseName == fix.mod.fileName }
                    ?: throw UserFacingException(UiText.of(
                        AiAssistStrings.modGone, fix.mod.title))
                services.content.setEnabled(instance.id, entry, false)
                UiText.of(AiAssistStrings.disabledMod, fix.mod.title)
            }
            // Nothing is changed on disk or in settings; an empty raw text is returned.
            FpsFix.OpenBoost -> UiText.Raw("")
        } }
    }
}
