package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.i18n.Tr
import java.util.UUID

/**
 * Rules for offline accounts, kept apart from the storage.
 */
object OfflineAccounts {
    /**
     * ASCII only: "Alex_01" passes, while "ab" and "Ñandú" fail.
     */
    private val NAME = Regex("^[A-Za-z0-9_]{3,16}$")

    /** Whether [name] is a usable player name. */
    fun isValidName(name: String): Boolean = NAME.matches(name)

    /**
     * The UUID Minecraft uses for an offline-mode player: the name-based UUID
     * of the string `OfflinePlayer:<name>`, without dashes.
     */
    fun uuidFor(name: String): String =
        UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))
            .toString()
            .replace("-", "")

    /** Placeholder values for launching without authentication. */
    const val ACCESS_TOKEN = "0"
    const val USER_TYPE = "legacy"

    /**
     * Offline accounts can only be used once a verified Microsoft account is
     * on this launcher.
     */
    fun canUse(file: AccountsFile): Boolean = file.microsoft.any { it.verifiedAt != null }

    /**
     * Why [name] cannot be added, or `null` if it can.
     */
    fun refusal(file: AccountsFile, name: String): Tr? = when {
        // Checked first, so without a verified Microsoft account this is the reply even for a bad
        // or duplicate name.
        !canUse(file) -> OfflineAccountStrings.needsOwner
        !isValidName(name) -> OfflineAccountStrings.badName
        // Case is ignored, so "steve" is refused when "Steve" exists.
        file.offline.any { it.name.equals(name, ignoreCase = true) } -> OfflineAccountStrings.duplicate
        else -> null
    }
}
