package com.allavel.launcher.features.gameprofiles

// options.txt format:
//   - one option per line, `key:value`
//   - a `version:<dataVersion>` line carries the data version of the file
//   - the line ending of an existing file (CRLF or LF) is kept when merging.
object OptionsFile {

    const val FILE_NAME = "options.txt"

    // Data version line of the file. Never part of a captured or merged payload.
    const val VERSION_KEY = "version"

    /**
     * key = options.txt key (safe chars, limited length: no `\n`/CR can break
     * an injected line).
     * value = raw single line (ISO control chars excluded, length limited):
     * pasted payloads do not inject extra lines.
     */
    private val KEY = Regex("^[A-Za-z0-9_.\\-]{1,128}\$")
    private const val MAX_KEY = 128
    private const val MAX_VALUE = 8192

    fun isValidKey(key: String): Boolean = KEY.matches(key)
    fun isValidValue(value: String): Boolean =
        value.length <= MAX_VALUE && value.none { it.isISOControl() }

    // === Section classification (targeted backup/restore) ===

    /** Sound keys besides the `soundCategory_*` prefix. */
    private val SOUND_KEYS = setOf(
        "soundDevice", "directionalAudio", "showSubtitles", "musicFrequency",
        "showNowPlayingToast", "musicToast",
    )

    /** Input/control options. */
    private val CONTROL_KEYS = setOf(
        "mouseSensitivity", "invertYMouse", "invertXMouse", "autoJump",
        "toggleCrouch", "toggleSprint", "rawMouseInput", "mouseWheelSensitivity",
        "discrete_mouse_scroll", "touchscreen",
        "sprintWindow", "toggleAttack", "toggleUse",
    )

    /**
     * Options tied to the installation itself (servers, resource packs,
     * tutorials, warnings, ...), not to a profile.
     */
    private val INSTANCE_KEYS = setOf(
        "lastServer",
        "resourcePacks", "incompatibleResourcePacks",
        "tutorialStep", "joinedFirstServer",
        "skipMultiplayerWarning", "skipRealms32bitWarning", "hideBundleTutorial",
        "onboardAccessibility", "telemetryOptInExtra", "hideMatchedNames",
        "realmsNotifications", "allowServerListing",
        "hideServerAddress", "syncChunkWrites", "advancedItemTooltips",
        "heldItemTooltips", "operatorItemsTab", "japaneseGlyphVariants",
    )

    /** Rendering/graphics options. */
    private val VIDEO_KEYS = setOf(
        "graphicsMode", "fancyGraphics", "renderDistance", "simulationDistance",
        "maxFps", "enableVsync", "guiScale", "fov", "gamma", "fullscreen",
        "entityShadows", "particles", "ao", "biomeBlendRadius", "renderClouds",
        "bobView", "mipmapLevels", "entityDistanceScaling", "fovEffectScale",
        "screenEffectScale", "darknessEffectScale", "glintSpeed", "glintStrength",
        "prioritizeChunkUpdates", "attackIndicator", "showAutosaveIndicator",
        "menuBackgroundBlurriness", "cloudRange", "inactivityFpsLimit",
        "fullscreenResolution", "overrideWidth", "overrideHeight", "useVbo",
        "anaglyph3d", "fboEnable", "clouds", "chunkSectionFadeInTime",
        "textureFiltering", "maxAnisotropyBit", "reducedDebugInfo", "forceUnicodeFont",
        "hideLightningFlashes", "panoramaScrollSpeed", "vignette",
        "improvedTransparency", "weatherRadius", "cutoutLeaves", "vsync",
        "advancedOpengl", "bobbing",
    )

    /** Category inference from the key name. */
    fun category(key: String): OptionCategory = when {
        key.startsWith("key_") -> OptionCategory.KEYBINDS
        // The key_ prefix is tested first, so a key_ option is always KEYBINDS even if a set below
        // lists it.
        key.startsWith("soundCategory_") || key in OptionsFile.SOUND_KEYS -> OptionCategory.SOUND
        OptionsFile.CONTROL_KEYS.contains(key) -> OptionCategory.CONTROLS
        OptionsFile.VIDEO_KEYS.contains(key) -> OptionCategory.VIDEO
        OptionsFile.INSTANCE_KEYS.contains(key) -> OptionCategory.INSTANCE
        else -> OptionCategory.OTHER
    }

    /**
     * Parse options.txt (`key:value` per line). Unsafe keys and values are
     * silently ignored. The `version:` line is returned as a regular entry
     * (`VERSION_KEY`).
     */
    fun parse(text: String): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        text.lineSequence().forEach { raw ->
            val line = raw.removeSuffix("\r")
            val idx = line.indexOf(':')
            // Skips lines with no colon and lines starting with one, so an empty key is never
            // stored.
            if (idx <= 0) return@forEach
            // Splits at the first colon only, so a value may itself contain colons, e.g.
            // "lastServer:host:25565".
            val k = line.substring(0, idx)
            val v = line.substring(idx + 1)
            // A repeated key keeps its first position in the map but takes the last valid value.
            if (OptionsFile.isValidKey(k) && isValidValue(v)) out[k] = v
        }
        return out
    }

    /** `version:<dataVersion>` value; null if missing, unreadable or negative. */
    fun dataVersion(options: Map<String, String>): Int? =
        options[VERSION_KEY]?.toIntOrNull()?.takeIf { it >= 0 }

    /**
     * Capture: keeps the options whose category is in `categories`, excluding
     * `version:`, unsafe keys and values with control characters.
     */
    fun capture(options: Map<String, String>, categories: Set<OptionCategory>): LinkedHashMap<String, String> =
        options.filterTo(LinkedHashMap()) { (key, value) ->
            key != VERSION_KEY && category(key) in categories && OptionsFile.isValidKey(key) && isValidValue(value)
        }

    /** Value shape: boolean / numeric / quoted string / list / mc keyname / text. */
    internal fun shape(value: String): String = when {
        value == "true" || value == "false" -> "bool"
        // Accepts "1", "-0.5" and "2e-3"; ".5" and "+1" are not matched and fall through to the
        // later checks.
        NUMBER.matches(value) -> "number"
        value.startsWith("\"") -> "quoted"
        value.startsWith("[") -> "list"
        value.startsWith("key.") -> "keyname"
        else -> "text"
    }
    private val NUMBER = Regex("""^-?[0-9]+(\.[0-9]+)?([eE][-+]?[0-9]+)?$""")

    /**
     * Applies the profile by key. Only the lines of existing keys are replaced
     * in place, and only when the new value has the same shape as the current
     * one (otherwise the key is reported as skipped). Profile keys absent from
     * the target are reported as missing and not added.
     * @param targetText current options.txt (null = none yet => created
     *   with the profile `version:` if known + the profile options).
     * @param profileDataVersion profile data version (null: no version line written).
     * @param targetUsesKeyCodes key code format on target: when creating the file,
     *   `key_*` options with a non-numeric value are skipped.
     */
    fun merge(
        targetText: String?,
        profile: Map<String, String>,
        profileDataVersion: Int?,
        targetUsesKeyCodes: Boolean,
    ): MergeResult {
        // The version key is filtered out here, so merging never rewrites the target's own version
        // line.
        val options = profile.filter { (k, v) ->
            k != VERSION_KEY && OptionsFile.isValidKey(k) && isValidValue(v)
        }
        if (targetText == null) {
            // No file: create it with the profile `version:` then the options.
            val skipped = mutableListOf<String>()
            val lines = mutableListOf<String>()
            if (profileDataVersion != null) lines += "$VERSION_KEY:$profileDataVersion"
            for ((k, v) in options) {
                // Pre-1.13 keybinds are numeric codes, so a keyname value such as "key.keyboard.w"
                // (shape "keyname") is skipped.
                if (targetUsesKeyCodes && k.startsWith("key_") && shape(v) != "number") {
                    skipped += k
                } else lines += "$k:$v"
            }
            return MergeResult(
                lines.joinToString("\n", postfix = "\n"),
                lines.size - if (profileDataVersion != null) 1 else 0,
                emptyList(),
                skipped,
            )
        }
        // Keep the file's line ending convention (CRLF or LF).
        val eol = if (targetText.contains("\r\n")) "\r\n" else "\n"
        val target = parse(targetText)
        val missing = options.keys.filter { it !in target }
        val skipped = mutableListOf<String>()
        var applied = 0
        val out = StringBuilder()
        // split("\n") produces a final "" after a trailing newline: dropped, then
        // every line is rejoined with eol.
        val raw = targetText.split("\n").map { it.removeSuffix("\r") }
        // An empty targetText gives no lines and an empty result. Otherwise the output always ends
        // with eol, even when the input had no final newline.
        val lines = if (raw.lastOrNull() == "") raw.dropLast(1) else raw
        val written = mutableSetOf<String>()
        for (line in lines) {
            val idx = line.indexOf(':')
            val key = if (idx > 0) line.substring(0, idx) else null
            val newValue = if (key != null) options[key] else null
            // Only the first line of a repeated key is replaced. Later lines for that key are
            // copied unchanged.
            if (key == null || newValue == null || !OptionsFile.isValidKey(key) || key in written) {
                out.append(line).append(eol)
                continue
            }
            written += key
            val oldValue = line.substring(idx + 1)
            // Shapes must match: replacing "0.5" with "true" is refused, keeping a value the
            // target would read differently.
            if (shape(oldValue) == shape(newValue)) {
                val appliedLine = "$key:$newValue"
                // An identical value is rewritten but counts as neither applied nor skipped.
                if (oldValue != newValue) { applied += 1 }
                out.append(appliedLine).append(eol)
                continue
            }
            // Value shape differs from the target's: keep the target line.
            skipped += key
            out.append(line).append(eol)
        }
        return MergeResult(out.toString(), applied, missing, skipped)
    }

    /** Whether the given Minecraft version stores keybinds as key codes
     *  (before 1.13) rather than keynames. */
    fun usesKeyCodes(minecraftVersion: String): Boolean {
        val v = minecraftVersion.trim()
        // "1.8.9" gives 8, which is true, and "1.20.1" gives 20, which is false. Only the number
        // after "1." is read, so "1.13-pre1" counts as keynames.
        Regex("""^1\.(\d+)""").find(v)?.let { return it.groupValues[1].toInt() < 13 }
        // Snapshot 17w43a+: keynames. Before: key codes.
        Regex("""^(\d{2})w(\d{2})[a-z]$""").find(v)?.let {
            val year = it.groupValues[1].toInt()
            val week = it.groupValues[2].toInt()
            // "17w42a" uses key codes and "17w43a" uses keynames. Only the exact yyWwwx form
            // reaches this check.
            return year < 17 || (year == 17 && week < 43)
        }
        // Beta/alpha/classic/rd/infdev: key codes.
        return v.startsWith("b1.") || v.startsWith("a1.") || v.startsWith("c0.") ||
            v.startsWith("rd-") || v.startsWith("inf-")
    }
}
