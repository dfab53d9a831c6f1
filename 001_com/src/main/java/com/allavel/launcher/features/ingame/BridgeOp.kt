package com.allavel.launcher.features.ingame

/**
 * Opérations acceptées par le Bridge : nom sur le fil et arguments attendus.
 */
internal enum class BridgeOp(
  val wire: String,
  val args: Map<String, BridgeProtocol.Arg> = emptyMap(),
) {
  /**
   * Constants without an args map take no arguments. wire is the name matched on the wire, so
   * renaming a constant is harmless but changing wire changes the protocol.
   */
  STATUS("status"),
  /**
   * port is limited to 1024..65535, which rules out ports below 1024. name is the only optional
   * argument here.
   */
  OPEN_WORLD(
    "open_world",
    mapOf(
      "port" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = 1024, max = 65535),
      "world" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 255),
      "name" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, required = false, maxLength = 64),
    ),
  ),
  CLOSE_WORLD("close_world"),
  FRIENDS("friends"),
  INVITE(
    "invite",
    mapOf(
      "friend" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 80, pattern = BridgeProtocol.USER_ID),
    ),
  ),
  INVITES("invites"),
  /**
   * A canonical UUID string is 36 characters (32 hex digits plus four hyphens), so maxLength = 36
   * matches the UUID pattern.
   */
  JOIN_INVITE(
    "join_invite",
    mapOf(
      "invite" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 36, pattern = BridgeProtocol.UUID),
    ),
  ),
  DISMISS_INVITE(
    "dismiss_invite",
    mapOf(
      "invite" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 36, pattern = BridgeProtocol.UUID),
    ),
  ),
  BACKUP_WORLD(
    "backup_world",
    mapOf("world" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 255)),
  ),
  MESSAGES(
    "messages",
    mapOf(
      "friend" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 80, pattern = BridgeProtocol.USER_ID),
    ),
  ),
  SEND_MESSAGE(
    "send_message",
    mapOf(
      "friend" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 80, pattern = BridgeProtocol.USER_ID),
      "text" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 256),
    ),
  ),
  READ_MESSAGES(
    "read_messages",
    mapOf(
      "friend" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 80, pattern = BridgeProtocol.USER_ID),
    ),
  ),
  /**
   * x and z accept ±30,000,000, but y only accepts -2048..4096. color is optional and fits in 24
   * bits, for example 0xFF8800. server is optional here but required by SHARED_WAYPOINTS.
   */
  SHARE_WAYPOINT(
    "share_waypoint",
    mapOf(
      "friend" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 80, pattern = BridgeProtocol.USER_ID),
      "server" to
        BridgeProtocol.Arg(
          BridgeProtocol.ArgType.STRING,
          required = false,
          maxLength = 261,
          pattern = BridgeProtocol.SERVER,
        ),
      "name" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 64),
      "x" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = -30_000_000, max = 30_000_000),
      "y" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = -2048, max = 4096),
      "z" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = -30_000_000, max = 30_000_000),
      "dimension" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 101, pattern = BridgeProtocol.DIMENSION),
      "color" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, required = false, min = 0, max = 0xFFFFFF),
    ),
  ),
  SHARED_WAYPOINTS(
    "shared_waypoints",
    mapOf(
      "server" to
        BridgeProtocol.Arg(
          BridgeProtocol.ArgType.STRING,
          maxLength = 261,
          pattern = BridgeProtocol.SERVER,
        ),
    ),
  ),
  ACK_WAYPOINT(
    "ack_waypoint",
    mapOf(
      "waypoint" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 36, pattern = BridgeProtocol.UUID),
    ),
  ),
  BLOCK_FRIEND(
    "block_friend",
    mapOf(
      "friend" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 80, pattern = BridgeProtocol.USER_ID),
    ),
  ),
  /**
   * block is an INT limited to 0 or 1 and acts as a flag; message is optional.
   */
  REPORT_FRIEND(
    "report_friend",
    mapOf(
      "friend" to
        BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLength = 80, pattern = BridgeProtocol.USER_ID),
      "reason" to
        BridgeProtocol.Arg(
          BridgeProtocol.ArgType.STRING,
          maxLength = 16,
          pattern = BridgeProtocol.REPORT_REASON,
        ),
      "message" to
        BridgeProtocol.Arg(
          BridgeProtocol.ArgType.STRING,
          required = false,
          maxLength = 18,
          pattern = BridgeProtocol.MESSAGE_ID,
        ),
      "block" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, required = false, min = 0, max = 1),
    ),
  ),
}
