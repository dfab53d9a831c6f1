package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.auth.allavel.PresenceGame
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.time.Instant

/**
 * Mécanique pure des parties : décisions de polling, de suivi du départ de
 * jeu du leader et de mapping d'erreurs. Aucun état ni I/O.
 */
object PartyLogic {
  /** Intervalles de polling (en ms). */
  const val IN_PARTY_POLL_MS = 10_000L // membre d'une party
  const val VISIBLE_POLL_MS = 30_000L // fenêtre visible
  const val IDLE_POLL_MS = 120_000L // sinon

  /** Au-delà, un `launch` du snapshot est un résidu et n'est pas suivi. */
  const val FRESH_LAUNCH_MS = 10 * 60_000L

  fun pollIntervalMs(inParty: Boolean, visible: Boolean): Long = when {
    // Party membership wins over window visibility.
    inParty -> IN_PARTY_POLL_MS
    visible -> VISIBLE_POLL_MS
    else -> IDLE_POLL_MS
  }

  /** Le `leaderId` tranche qui POSTe le launch — pas un rôle membre. */
  fun isLeader(party: Party?, me: String?): Boolean =
    party != null && me != null && party.leaderId == me

  /**
   * Le [PartyLaunch] que ce client doit suivre, ou null. N'agit que pour un
   * non-leader, avec un dernier `seq` traité connu et un `seq` strictement
   * supérieur, et borné par [FRESH_LAUNCH_MS].
   */
  fun launchToFollow(party: Party?, me: String?, handled: Int?, now: Long): PartyLaunch? {
    if (party == null || me == null) return null
    val launch = party.launch ?: return null
    if (party.leaderId == me) return null
    // With no handled baseline (null), nothing is followed. A snapshot repeating the same seq
    // never relaunches.
    if (handled == null || launch.seq <= handled) return null
    // An unparsable launchedAt means not followed, rather than throwing.
    val launchedAt = runCatching { Instant.parse(launch.launchedAt).toEpochMilli() }.getOrNull()
      ?: return null
    val age = now - launchedAt
    // A negative age (launchedAt in the future relative to `now`) is rejected too. Example:
    // launched 11 min ago gives 660000 > 600000, so it is not followed.
    if (age !in 0..FRESH_LAUNCH_MS) return null
    return launch
  }

  /**
   * La cible de jeu du départ de la party, nommée d'après le leader
   * (« Party » si son nom est absent ou vide).
   */
  fun target(party: Party, launch: PartyLaunch): GameTarget = GameTarget(
    name = party.members.firstOrNull { it.userId == party.leaderId }?.name
      ?.takeIf { it.isNotBlank() } ?: "Party",
    game = launch.game,
    instance = launch.instance,
    pack = launch.pack,
    address = launch.address,
  )

  /**
   * Le body de `POST launch` depuis l'instance du leader (même calcul que le
   * presence) ; null si la version MC ne valide pas.
   */
  fun launchBody(
    instance: Instance,
    quickPlay: QuickPlay?,
    hosted: String?,
    pack: PresencePack?,
  ): PartyLaunchBody? {
    val game = FriendGame(instance.minecraftVersion, instance.loader.id)
    if (!MC_VERSION.matches(game.mcVersion)) return null
    // An invalid hosted address falls back to the quickPlay server.
    val hostedAddress = hosted?.takeIf { FriendsLogic.validServer(it) }
    val address = hostedAddress ?: PresenceGame.serverOf(quickPlay)
    val worldId = (quickPlay as? QuickPlay.Singleplayer)?.worldFolder?.let {
      PresenceGame.instanceName(it)
    }
    return PartyLaunchBody(
      game = game,
      instance = PresenceGame.instanceName(instance.name),
      pack = pack,
      address = address,
      world = if (address == null) worldId else null,
    )
  }

  /**
   * Les invitations dont le partyId est inconnu du snapshot précédent. Au
   * premier chargement (`known` = null) aucune n'est considérée comme nouvelle.
   */
  fun newInvites(known: Set<String>?, current: List<PartyInvite>): List<PartyInvite> =
    if (known == null) emptyList() else current.filter { it.partyId !in known }

  /** Erreurs propres aux parties, au-dessus des communes [FriendsLogic]. */
  fun errorText(e: Throwable): UiText {
    val code = (e as? AllavelApiException)?.code
    val key = code?.let { ERRORS[it] }
    // Non-API errors and unmapped codes fall back to the common mapping.
    return key?.let { UiText.of(it) } ?: FriendsLogic.errorText(e)
  }

  /**
   * 1 to 48 chars: the first must be a letter or digit, then up to 47 more.
   */
  private val MC_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._ +-]{0,47}$")

  private val ERRORS: Map<String, Tr> = mapOf(
    "party_not_found" to SocialStrings.errPartyGone,
    "not_party_leader" to SocialStrings.errNotLeader,
    "already_member" to SocialStrings.errAlreadyMember,
    "party_full" to SocialStrings.errPartyFull,
    "too_many_invites" to SocialStrings.errTooManyPartyInvites,
    "invite_not_found" to SocialStrings.errPartyInviteGone,
    "in_other_party" to SocialStrings.errInOtherParty,
    "not_member" to SocialStrings.errPartyGone,
  )
}
