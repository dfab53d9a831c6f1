package com.allavel.launcher.features.worlds.stats

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.game.world.WorldInfo
import com.allavel.launcher.game.world.stats.Advancements
import com.allavel.launcher.game.world.stats.GameData
import com.allavel.launcher.game.world.stats.PlayerStats
import com.allavel.launcher.game.world.stats.WorldStats
import com.allavel.launcher.i18n.Language
import org.slf4j.LoggerFactory
import java.nio.file.Path

/**
 * Reads the statistics and advancements of one instance's worlds and
 * aggregates them. The game data per Minecraft version is cached.
 */
class WorldStatsService(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(WorldStatsService::class.java)
    private val gameData = HashMap<Pair<String, String>, GameData>()

    /**
     * The game data of one Minecraft version in [language]'s locale.
     * Cached per version and locale, unless it came back empty.
     */
    fun game(version: String, language: Language): GameData {
        val locale = language.minecraftLocale
        // Loading runs outside the lock, so two callers may load the same key at once; the later
        // store wins.
        synchronized(gameData) { gameData[version to locale] }?.let { return it }
        // An empty result is not cached, so the next call retries the load.
        return GameData.load(services.paths, version, locale)
            .also { if (it != GameData.EMPTY) synchronized(gameData) { gameData[version to locale] = it } }
    }

    /**
     * Reads [instanceId]'s worlds, aggregated. [folder] narrows the report to
     * one world. [uuid] selects which player to show; if it is null or not
     * found, the player with the most play time is shown.
     * @throws IllegalArgumentException If the instance does not exist.
     */
    fun report(
        instanceId: String,
        folder: String?,
        uuid: String?,
        language: Language,
    ): StatsReport {
        val instance = services.instances.get(instanceId) ?: throw IllegalArgumentException("Unknown instance $instanceId")
        val gameDir = services.instances.gameDir(instanceId)
        val worlds =
            if (folder != null) listOf(services.worlds.worldDir(instanceId, folder))
            else WorldInfo.worldDirs(gameDir)
        val players = WorldStats.userNames(gameDir)
        // A player found in several worlds is listed once.
        val present = worlds.flatMap { WorldStats.players(it) }.distinct()
            .map { StatsPlayer(it, players[it]) }
        // Unreadable stats count as zero ticks, so one broken world cannot block the pick. With no
        // players, picked is null and entries are empty.
        val picked = uuid?.let { u -> present.firstOrNull { it.uuid == u } }
            ?: present.maxByOrNull { p -> worlds.sumOf { d -> runCatching { WorldStats.stats(d, p.uuid)?.playTicks ?: 0L }.getOrDefault(0L) } }
        // Worlds with no data for this player are dropped, but failed reads stay so their error is
        // shown.
        val entries = picked?.let { p -> worlds.map { load(it, p.uuid) }.filter { e -> e.stats != null || e.advancements != null || e.error != null } }.orEmpty()
        val total = entries.mapNotNull { it.stats }.fold(PlayerStats.EMPTY) { a, b -> a + b }
        val achieved = entries.mapNotNull { it.advancements }.fold(Advancements.EMPTY) { a, b -> a + b }
        val data = game(instance.minecraftVersion, language)
        return StatsReport(
            present,
            picked,
            entries,
            total,
            achieved,
            data,
        )
    }

    /**
     * Reads one world's entry. Any read error is carried per world so a broken
     * file cannot sink the whole report.
     */
    private fun load(dir: Path, playerId: String): WorldStatsEntry {
        // Read outside the try so a failed entry still gets a name, falling back to the folder
        // name.
        val name = runCatching { WorldInfo.read(dir, false).name }.getOrDefault(dir.fileName.toString())
        return try {
            WorldStatsEntry(
                dir.fileName.toString(),
                name,
                WorldStats.stats(dir, playerId),
                WorldStats.advancements(dir, playerId),
                null,
            )
        } catch (e: Exception) {
            log.warn("Stats of {} in {} could not be read: {}", playerId, dir.fileName, e.toString())
            // Falls back to the class name so an error entry never has a null error.
            WorldStatsEntry(dir.fileName.toString(), name, null, null, e.message ?: e.javaClass.simpleName)
        }
    }
}
