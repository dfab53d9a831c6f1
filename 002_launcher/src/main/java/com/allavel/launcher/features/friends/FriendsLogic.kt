package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.settings.FriendAlerts
import com.allavel.launcher.features.safety.StreamerMode
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.text.Normalizer
import java.time.Instant
import java.util.Locale

object FriendsLogic {
    const val SITE = "https://launcher.example"

    // Rafraîchissement du panneau : rapide panneau ouvert, lent le reste du temps.
    const val VISIBLE_POLL_MS = 30_000L
    const val BACKGROUND_POLL_MS = 120_000L

    fun pollIntervalMs(panelVisible: Boolean): Long =
        if (panelVisible) VISIBLE_POLL_MS else BACKGROUND_POLL_MS

    /**
     * Explicit status values win; inLauncher only matters when the status is none of these three.
     */
    fun status(p: FriendPresence): FriendStatus = when {
        p.status == "playing" -> FriendStatus.PLAYING
        p.status == "offline" -> FriendStatus.OFFLINE
        p.status == "idle" -> FriendStatus.IDLE
        p.inLauncher -> FriendStatus.IN_LAUNCHER
        else -> FriendStatus.ONLINE
    }

    /** Tri du panneau : par statut, puis nom, puis identifiant. */
    fun sorted(friends: List<Friend>): List<Friend> =
        friends.sortedWith(
            compareBy<Friend> { status(it.presence).ordinal }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                .thenBy { it.userId },
        )

    fun onlineCount(friends: List<Friend>): Int =
        friends.count { status(it.presence).isOnline }

    fun gameLabel(game: FriendGame): String {
        val loader = LoaderType.byId(game.loader)
        // An unknown loader id is shown as the bare version.
        return if (loader == null || loader == LoaderType.VANILLA) game.mcVersion
        else "${game.mcVersion} ${loader.displayName}"
    }

    /** Ligne de statut d'un ami : jeu en cours, launcher, en ligne, absent ou hors ligne. */
    fun statusText(p: FriendPresence): UiText = when (status(p)) {
        FriendStatus.PLAYING -> {
            // A friend playing without game details is shown as playing "Minecraft".
            val verb = p.game?.let { g ->
                val instance = p.instance
                if (!instance.isNullOrBlank())
                    UiText.of(FriendsStrings.playingOn, instance, gameLabel(g))
                else UiText.of(FriendsStrings.playing, gameLabel(g))
            } ?: UiText.of(FriendsStrings.playing, "Minecraft")
            // Détail accessoire : monde hébergé, sinon adresse du serveur
            // (rendue via le streamer mode).
            val server = p.server
            // Hosting takes precedence over the server address. Without a known game, neither
            // detail is added.
            when {
                p.game != null && p.hosting ->
                    verb + UiText.Raw(" · ") + UiText.of(FriendsStrings.hostingWorld)
                p.game != null && server != null ->
                    verb + UiText.Raw(" · ") + StreamerMode.addressText(server)
                else -> verb
            }
        }
        FriendStatus.IN_LAUNCHER -> UiText.of(FriendsStrings.inLauncher)
        FriendStatus.ONLINE -> UiText.of(FriendsStrings.online)
        FriendStatus.IDLE -> UiText.of(FriendsStrings.idle)
        FriendStatus.OFFLINE -> UiText.of(FriendsStrings.offline)
    }

    /** Cible de connexion : seulement en jeu, avec version et adresse connues. */
    fun joinTarget(friend: Friend): JoinTarget? {
        val p = friend.presence
        val game = p.game ?: return null
        val server = p.server ?: return null
        if (status(p) != FriendStatus.PLAYING) return null
        val address = ServerAddress.parse(server) ?: return null
        // Vanilla or an unknown loader id means no loader requirement.
        val loader = LoaderType.byId(game.loader)?.takeIf { it != LoaderType.VANILLA }
        return JoinTarget(
            name = friend.name.ifBlank { address.host },
            address = address,
            requirement = JoinRequirement.Game(
                versions = listOf(game.mcVersion),
                loader = loader,
            ),
            icon = "terrain",
        )
    }

    // -- Invitations reçues ----------------------------------------------------

    /**
     * Invitations encore inconnues. null = premier chargement : rien n'est
     * nouveau. Diff par id.
     */
    fun newInvites(known: Set<String>?, current: List<FriendInvite>): List<FriendInvite> =
        if (known == null) emptyList() else current.filter { it.id !in known }

    /** Cible de connexion d'une invitation, null si l'adresse est invalide. */
    fun inviteTarget(invite: FriendInvite): JoinTarget? {
        val address = ServerAddress.parse(invite.address) ?: return null
        // The displayed name falls back from the world name to the sender's name, then to the
        // host.
        val loader = LoaderType.byId(invite.game.loader)?.takeIf { it != LoaderType.VANILLA }
        return JoinTarget(
            name = invite.world?.takeIf { it.isNotBlank() }
                ?: invite.from.name.ifBlank { address.host },
            address = address,
            requirement = JoinRequirement.Game(
                versions = listOf(invite.game.mcVersion),
                loader = loader,
            ),
            icon = "terrain",
        )
    }

    /**
     * Une invitation est compatible si la version correspond et que son loader
     * est vanilla ou identique à celui donné.
     */
    fun inviteCompatible(invite: FriendInvite, mcVersion: String, loader: String) =
        invite.game.mcVersion == mcVersion &&
            (invite.game.loader == "vanilla" || invite.game.loader == loader)

    /** Surnom s'il est renseigné, sinon nom, rendu via le streamer mode. */
    fun displayName(friend: Friend): String =
        StreamerMode.name(
            friend.prefs.nickname?.takeIf { it.isNotBlank() } ?: friend.name.ifBlank { "Allavel user" },
            friend.userId,
        )

    /**
     * Filtre de recherche (nom ou surnom) puis tri choisi ; les amis en ligne
     * restent toujours en tête.
     */
    fun arrange(friends: List<Friend>, query: String, sort: FriendSort): List<Friend> {
        val q = fold(query.trim())
        // Name and nickname are folded like the query, so "eva" matches "Éva".
        val filtered = if (q.isEmpty()) friends
        else friends.filter { fold(it.name).contains(q) || fold(it.prefs.nickname ?: "").contains(q) }
        val byName = compareBy(String.CASE_INSENSITIVE_ORDER) { f: Friend -> f.name }.thenBy { it.userId }
        val secondary: Comparator<Friend> = when (sort) {
            FriendSort.NAME -> byName
            // Status order follows the declaration order of FriendStatus; reordering that enum
            // reorders the panel.
            FriendSort.STATUS -> compareBy<Friend> { status(it.presence).ordinal }.then(byName)
            // Timestamps are compared as text. A missing one sorts after any present one.
            FriendSort.RECENT ->
                compareByDescending<Friend> { it.presence.onlineSince ?: "" }
                    .thenByDescending { it.presence.lastSeen ?: "" }
                    .then(byName)
        }
        // true sorts before false in descending order, so online friends lead whatever the chosen
        // sort.
        return filtered.sortedWith(
            compareByDescending<Friend> { status(it.presence).isOnline }.then(secondary),
        )
    }

    /** Minuscules, accents supprimés — recherche tolérante. */
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)

    /** Découpe une durée en unité d'affichage + nombre, arrondie à l'entier inférieur, plancher 1. */
    fun durationParts(ms: Long): Pair<Int, Long> {
        // Anything under a minute, including zero or negative input, counts as 1 minute. 90 s
        // gives (0, 1), 3 h gives (1, 3), 72 h gives (2, 3).
        val m = (ms / 60_000).coerceAtLeast(1)
        return when {
            m < 60 -> 0 to m
            // Hours run up to 47, so 47 h 59 min shows as 47 hours rather than 1 day.
            m < 48 * 60 -> 1 to m / 60
            else -> 2 to m / (24 * 60)
        }
    }

    /**
     * The unit index picks from units, which needs at least three entries: minutes, hours, days.
     */
    fun durationText(ms: Long, units: List<Tr>): UiText =
        durationParts(ms).let { (unit, n) -> UiText.of(units[unit], n) }

    /** Ligne d'activité : durée en ligne, ou temps depuis la dernière présence. */
    fun activityText(p: FriendPresence, now: Long = System.currentTimeMillis()): UiText? {
        val online = status(p).isOnline
        val since = if (online) p.onlineSince else p.lastSeen
        // A missing or unparseable timestamp yields no activity line at all.
        val at = since?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: return null
        // A timestamp in the future is clamped to 0 and so shows as 1 minute.
        return durationText(
            (now - at).coerceAtLeast(0),
            if (online) FriendsStrings.onlineFor else FriendsStrings.lastSeen,
        )
    }

    /**
     * Vrai si l'ami joue une version moddée qu'aucune instance locale ne
     * couvre (version, loader et, s'il est annoncé, nom d'instance).
     */
    fun needsSetup(friend: Friend, instances: List<Instance>): Boolean {
        val p = friend.presence
        val game = p.game ?: return false
        // Vanilla never needs setup, and neither does a friend who is not playing.
        if (status(p) != FriendStatus.PLAYING || game.loader == "vanilla") return false
        val instance = p.instance
        return instances.none {
            it.minecraftVersion == game.mcVersion &&
                it.loader.id == game.loader &&
                // Nom d'instance annoncé : s'il est présent, il doit correspondre aussi.
                (instance.isNullOrBlank() || it.name.equals(instance.trim(), ignoreCase = true))
        }
    }

    // -- Partage d'adresse -----------------------------------------------------

    private val SERVER_ADDRESS = Regex("""^[A-Za-z0-9_][A-Za-z0-9_.-]{0,252}(:([1-9][0-9]{0,4}))?$""")

    /** Forme `host[:port]`, taille et port bornés. */
    fun validServer(address: String): Boolean =
        address.length <= 261 &&
            SERVER_ADDRESS.matchEntire(address)?.let {
                // Group 2 is the port and is empty when none is given. The pattern allows at most
                // five digits with no leading zero, so toInt cannot overflow and only the 65535
                // bound needs checking.
                it.groupValues[2].isEmpty() || it.groupValues[2].toInt() <= 65535
            } == true

    // -- Code d'ami ------------------------------------------------------------

    private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** Majuscules, 8 caractères, alphabet sans 0/O/1/I/L. Null si invalide. */
    fun normalizeCode(input: String): String? {
        // Spaces and hyphens are ignored and case is folded before the alphabet check, so "abcd
        // efgh" and "ABCD-EFGH" give the same code.
        val code = input.filterNot { it.isWhitespace() || it == '-' }.uppercase()
        return code.takeIf { it.length == 8 && it.all { c -> c in CODE_ALPHABET } }
    }

    /** « ABCD-EFGH » pour l'affichage. */
    fun formatCode(code: String): String =
        if (code.length == 8) "${code.take(4)}-${code.drop(4)}" else code

    /** Lien web `https://launcher.example/f/<code>`. */
    fun friendWebLink(code: String) = "$SITE/f/$code"

    /** Lien natif `allavel://friend/<code>`. */
    fun friendAppLink(code: String) = "allavel://friend/$code"

    /** Un code ou l'un des deux liens → code normalisé, null si rien d'exploitable. */
    fun parseFriendInput(input: String): String? {
        val t = input.trim()
        val candidate = when {
            // The prefix is matched case-insensitively, so it is cut by its length (17 characters)
            // rather than removed as text.
            t.startsWith("allavel://friend/", ignoreCase = true) -> t.substring(17)
            // Any other scheme, or a web link outside the site's /f/ path, ends the whole parse
            // with null instead of being read as a bare code.
            t.contains("://") ->
                t.takeIf { it.startsWith("$SITE/f/", ignoreCase = true) }
                    ?.substringAfter("/f/") ?: return null
            else -> t
        }
        // Query string, fragment and trailing slashes are dropped before validation, so
        // "abcd-efgh/?ref=x" yields "ABCDEFGH".
        return normalizeCode(candidate.substringBefore('?').substringBefore('#').trim('/'))
    }

    // -- Alertes en ligne (diff de snapshots, comme newIncoming) ---------------

    /**
     * Amis qui viennent de passer en ligne depuis le dernier rafraîchissement.
     * Jamais au premier chargement (`knownOnline` null), jamais pour un ami en
     * sourdine, jamais en mode « off » ; en dehors du mode « tous », seulement
     * les favoris.
     */
    fun onlineAlerts(
        knownOnline: Set<String>?,
        friends: List<Friend>,
        alerts: FriendAlerts,
    ): List<Friend> {
        // A null snapshot means first load, so nobody is announced as newly online.
        if (knownOnline == null || alerts == FriendAlerts.OFF) return emptyList()
        return friends.filter {
            status(it.presence).isOnline &&
                it.userId !in knownOnline &&
                !it.prefs.muted &&
                (alerts == FriendAlerts.ALL || it.prefs.favorite)
        }
    }

    // -- Notifications de demandes ---------------------------------------------

    /**
     * Demandes reçues encore inconnues. `null` = premier chargement : rien
     * n'est nouveau. Diff par identifiant d'utilisateur.
     */
    fun newIncoming(known: Set<String>?, current: List<FriendRequest>): List<FriendRequest> =
        if (known == null) emptyList() else current.filter { it.user.userId !in known }

    /** Nombre de demandes au premier chargement, null sinon ou s'il n'y en a aucune. */
    fun summary(known: Set<String>?, current: List<FriendRequest>): Int? =
        if (known == null && current.isNotEmpty()) current.size else null

    // -- Erreurs API -----------------------------------------------------------

    fun errorText(e: Throwable): UiText {
        val code = (e as? AllavelApiException)?.code
        // Known API codes get their dedicated message. A missing or unknown code falls through to
        // the detail text.
        ERRORS[code]?.let { return UiText.of(it) }
        // The API detail is preferred, then the exception message, then its string form.
        val detail = (e as? AllavelApiException)?.detail ?: e.message ?: e.toString()
        // Une réponse en HTML ou un détail très long n'est pas montré à l'utilisateur.
        if (looksRaw(detail)) return UiText.of(FriendsStrings.errUnreadable)
        return UiText.of(FriendsStrings.errGeneric, detail)
    }

    /**
     * Markup, serializer messages and texts over 300 characters count as unreadable.
     */
    private fun looksRaw(detail: String): Boolean {
        val visible = detail.trim()
        return visible.startsWith("<") || "</" in visible || "JSON" in visible ||
            "kotlinx." in visible || visible.length > 300
    }

    private val ERRORS = mapOf(
        "friend_code_not_found" to FriendsStrings.errCodeNotFound,
        "cannot_friend_self" to FriendsStrings.errSelf,
        "user_blocked" to FriendsStrings.errBlocked,
        "already_friends" to FriendsStrings.errAlreadyFriends,
        "request_exists" to FriendsStrings.errRequestExists,
        "too_many_pending_requests" to FriendsStrings.errTooManyPending,
        "recipient_unavailable" to FriendsStrings.errRecipientUnavailable,
        "friend_limit_reached" to FriendsStrings.errFriendLimit,
        "rate_limited" to FriendsStrings.errRateLimited,
        "request_not_found" to FriendsStrings.errRequestGone,
        "block_limit_reached" to FriendsStrings.errBlockLimit,
        "not_friends" to FriendsStrings.errNotFriends,
        "too_many_invites" to FriendsStrings.errTooManyInvites,
        "cannot_invite_self" to FriendsStrings.errSelf,
        // Messages privés.
        "cannot_message_self" to FriendsStrings.errSelf,
        "share_not_found" to FriendsStrings.errShareGone,
        "message_not_found" to FriendsStrings.errMessageGone,
        "cannot_report_own_message" to FriendsStrings.errReportOwn,
    )
}
