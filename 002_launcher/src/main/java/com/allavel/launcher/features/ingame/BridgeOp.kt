/*
 * Defines the bridge's operation set as enum constants. Each constant pairs the exact op string a
 * client sends with a map from parameter name to a BridgeProtocol.Arg spec, which sets the type,
 * numeric bounds, length cap, pattern and whether the parameter may be omitted. Ops built with the
 * default empty map declare no parameters. BridgeLimits keys its per-minute caps by these
 * constants, so renaming or removing one also touches that map.
 */
package com.allavel.launcher.features.ingame

/**
 * The operation set, as typed data. Each op carries its params with types +
 * bounds. [wire] is exactly the "op" string a client sends.
 */
enum class BridgeOp(
    val wire: String,
    val args: Map<String, BridgeProtocol.Arg> = emptyMap(),
) {
    /**
     * STATUS, CLOSE_WORLD, FRIENDS and INVITES declare no arguments.
     */
    STATUS("status"),
    /**
     * The port range 1024 to 65535 keeps requests off ports below 1024 and within the 16-bit
     * maximum. Of the three arguments, only name is optional, and it is capped at 64 characters
     * while world allows 255.
     */
    OPEN_WORLD(
        "open_world",
        mapOf(
            "port" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = 1024, max = 65535),
            "world" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 255),
            "name" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, required = false, maxLen = 64),
        ),
    ),
    CLOSE_WORLD("close_world"),
    FRIENDS("friends"),
    INVITE(
        "invite",
        mapOf("friend" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 80, pattern = BridgeProtocol.USER_ID)),
    ),
    INVITES("invites"),
    /**
     * The cap of 36 matches the length of a hyphenated UUID string such as 8-4-4-4-12 hex groups,
     * so the length check and the UUID pattern agree.
     */
    JOIN_INVITE(
        "join_invite",
        mapOf("invite" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 36, pattern = BridgeProtocol.UUID)),
    ),
    DISMISS_INVITE(
        "dismiss_invite",
        mapOf("invite" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 36, pattern = BridgeProtocol.UUID)),
    ),
    BACKUP_WORLD(
        "backup_world",
        mapOf("world" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 255)),
    ),
    MESSAGES(
        "messages",
        mapOf("friend" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 80, pattern = BridgeProtocol.USER_ID)),
    ),
    /**
     * Both arguments are required; text is capped at 256 characters.
     */
    SEND_MESSAGE(
        "send_message",
        mapOf(
            "friend" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 80, pattern = BridgeProtocol.USER_ID),
            "text" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 256),
        ),
    ),
    READ_MESSAGES(
        "read_messages",
        mapOf("friend" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 80, pattern = BridgeProtocol.USER_ID)),
    ),
    /**
     * This and the four ops below have no entry in BridgeLimits.perMinute. Only server and color
     * may be omitted here. Color's upper bound 16777215 equals 0xFFFFFF, the largest 24-bit value.
     * x and z each span ±30000000, while y spans -2048 to 4096.
     */
    SHARE_WAYPOINT(
        "share_waypoint",
        mapOf(
            "friend" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 80, pattern = BridgeProtocol.USER_ID),
            "server" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, required = false, maxLen = 261, pattern = BridgeProtocol.SERVER),
            "name" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 64),
            "x" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = -30000000, max = 30000000),
            "y" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = -2048, max = 4096),
            "z" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, min = -30000000, max = 30000000),
            "dimension" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 101, pattern = BridgeProtocol.DIMENSION),
            "color" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, required = false, min = 0, max = 16777215),
        ),
    ),
    /**
     * Here server is required, unlike its optional counterpart in SHARE_WAYPOINT, but it keeps the
     * same length cap and pattern.
     */
    SHARED_WAYPOINTS(
        "shared_waypoints",
        mapOf("server" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 261, pattern = BridgeProtocol.SERVER)),
    ),
    ACK_WAYPOINT(
        "ack_waypoint",
        mapOf("waypoint" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 36, pattern = BridgeProtocol.UUID)),
    ),
    BLOCK_FRIEND(
        "block_friend",
        mapOf("friend" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 80, pattern = BridgeProtocol.USER_ID)),
    ),
    /**
     * Only friend and reason must be present; reason is held to 16 characters.
     */
    REPORT_FRIEND(
        "report_friend",
        mapOf(
            "friend" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 80, pattern = BridgeProtocol.USER_ID),
            "reason" to BridgeProtocol.Arg(BridgeProtocol.ArgType.STRING, maxLen = 16, pattern = BridgeProtocol.REPORT_REASON),
            // Optional id of the message being reported.
            "message" to BridgeProtocol.Arg(
                BridgeProtocol.ArgType.STRING, required = false,
                maxLen = 18, pattern = BridgeProtocol.MESSAGE_ID,
            ),
            // Optional boolean as INT 0|1: also block the friend.
            "block" to BridgeProtocol.Arg(BridgeProtocol.ArgType.INT, required = false, min = 0, max = 1),
        ),
    ),
}
