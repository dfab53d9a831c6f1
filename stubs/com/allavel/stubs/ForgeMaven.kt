// Stand-in (not part of the launcher) for Forge's and NeoForge's hosts, read by game/loaders/LoaderMetaApi and
// ForgeLikeInstaller over https (through [StandInStorage]; the files are on the mirror too, which the launcher tries
// first for downloads): files.minecraftforge.net (Forge's maven-metadata.json, its builds by game version, one
// [FORGE] build for each mirror version, and promotions_slim.json), maven.minecraftforge.net and maven.neoforged.net
// (each build's installer jar with its `.sha1`, computed from the jar) and maven.neoforged.net's version lists
// (`/api/maven/versions/releases/net/neoforged/neoforge`, and the legacy `.../forge` lineage, empty). NeoForge names its
// builds after the game version they are for (LoaderMetaApi.neoForgeMinecraftVersion), so the stand-in holds one
// NeoForge build for each mirror release and its snapshot, numbered as NeoForge numbers them ([neoForge]: `99.1.1` for
// 1.99.1, `0.99w01a.1` for the snapshot 99w01a). Each installer is a real modern installer jar: its
// install_profile.json, the loader's version JSON (inheritsFrom the game version, the stand-in loader
// forge/StandInFml.kt as main class, its library with no download, as the installer makes it) and that library under
// maven/, run by its main class forge/StandInForgeInstaller.kt (with the Kotlin standard library it runs on shaded in).
package com.allavel.stubs

import com.allavel.stubs.forge.StandInFml
import com.allavel.stubs.forge.StandInForgeInstaller
import java.nio.file.Paths
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ForgeMaven {
    /** The Forge build the stand-in holds for each mirror version, as `<game>-<FORGE>`. */
    const val FORGE = "50.0.1"

    /**
     * The NeoForge build the stand-in holds for [game]: a release's minor and patch, then the build (1.99.1 -> 99.1.1);
     * a snapshot's id after `0.` (99w01a -> 0.99w01a.1).
     */
    fun neoForge(game: String): String =
        if (game == Mirror.SNAPSHOT) "0.$game.1" else game.removePrefix("1.").split('.').let { "${it[0]}.${it.getOrElse(1) { "0" }}.1" }

    private const val FORGE_MAVEN = "maven.minecraftforge.net/net/minecraftforge/forge"
    private const val NEOFORGE_MAVEN = "maven.neoforged.net/releases/net/neoforged/neoforge"

    /** Installer path on its host -> the jar; made once per JVM, since packing the standard library takes a while. */
    private val installers: Map<String, ByteArray> by lazy {
        val stdlib = ZipFile(Paths.get(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI()).toFile()).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") && !it.name.startsWith("META-INF/") && it.name != "module-info.class" }
                .associate { it.name to zip.getInputStream(it).readBytes() }
        }
        val loader = Mirror.packageJar(StandInFml::class.java)
        fun installer(profile: String, id: String, game: String, library: String, launchArguments: List<String>): ByteArray {
            val path = library.split(':').let { (group, name, version, classifier) ->
                "${group.replace('.', '/')}/$name/$version/$name-$version-$classifier.jar"
            }
            val version = buildJsonObject {
                put("id", id); put("inheritsFrom", game); put("type", "release"); put("mainClass", StandInFml::class.java.name)
                putJsonObject("arguments") { put("game", JsonArray(launchArguments.map(::JsonPrimitive))); putJsonArray("jvm") {} }
                putJsonArray("libraries") {
                    addJsonObject {
                        put("name", library)
                        putJsonObject("downloads") {
                            putJsonObject("artifact") { put("path", path); put("url", ""); put("sha1", Mirror.sha1(loader)); put("size", loader.size) }
                        }
                    }
                }
            }
            val install = buildJsonObject {
                put("spec", 1); put("profile", profile); put("version", id); put("minecraft", game); put("json", "/version.json")
                put("path", library); putJsonObject("data") {}; putJsonArray("processors") {}; putJsonArray("libraries") {}
            }
            return Mirror.packageJar(StandInForgeInstaller::class.java, StandInForgeInstaller::class.java.name, stdlib + mapOf(
                "install_profile.json" to install.toString().toByteArray(), "version.json" to version.toString().toByteArray(),
                "maven/$path" to loader,
            ))
        }
        Mirror.VERSIONS.associate { game ->
            val build = "$game-$FORGE"
            "$FORGE_MAVEN/$build/forge-$build-installer.jar" to installer(
                "forge", "$game-forge-$FORGE", game, "net.minecraftforge:forge:$build:client",
                listOf("--launchTarget", "forgeclient", "--fml.forgeVersion", FORGE, "--fml.mcVersion", game),
            )
        } + (Mirror.VERSIONS + Mirror.SNAPSHOT).associate { game ->
            val build = neoForge(game)
            "$NEOFORGE_MAVEN/$build/neoforge-$build-installer.jar" to installer(
                "NeoForge", "neoforge-$build", game, "net.neoforged:neoforge:$build:client",
                listOf("--launchTarget", "neoforgeclient", "--fml.neoForgeVersion", build, "--fml.mcVersion", game),
            )
        }
    }

    internal fun install(server: StubServer) {
        val mirror = Mirror.of(server)
        for ((path, jar) in installers) {
            mirror.put(path, jar)
            mirror.put("$path.sha1", Mirror.sha1(jar).toByteArray())
        }
        mirror.put("files.minecraftforge.net/net/minecraftforge/forge/maven-metadata.json", buildJsonObject {
            Mirror.VERSIONS.forEach { game -> putJsonArray(game) { add("$game-$FORGE") } }
        }.toString().toByteArray())
        mirror.put("files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json", buildJsonObject {
            put("homepage", "https://files.minecraftforge.net/net/minecraftforge/forge/")
            putJsonObject("promos") { Mirror.VERSIONS.forEach { game -> put("$game-latest", FORGE); put("$game-recommended", FORGE) } }
        }.toString().toByteArray())
        val lists = "maven.neoforged.net/api/maven/versions/releases/net/neoforged"
        mirror.put("$lists/neoforge", buildJsonObject { put("isSnapshot", false); putJsonArray("versions") { (Mirror.VERSIONS + Mirror.SNAPSHOT).forEach { add(neoForge(it)) } } }.toString().toByteArray())
        mirror.put("$lists/forge", buildJsonObject { put("isSnapshot", false); putJsonArray("versions") {} }.toString().toByteArray())
        for (host in listOf("files.minecraftforge.net", "maven.minecraftforge.net", "maven.neoforged.net")) {
            StandInStorage.serve(host) { mirror.serve(it, host + it.exchange.requestURI.path) }
        }
    }
}

fun StubServer.installForgeMaven() = ForgeMaven.install(this)
