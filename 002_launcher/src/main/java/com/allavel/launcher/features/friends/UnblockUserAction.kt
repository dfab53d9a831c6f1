package com.allavel.launcher.features.friends

private class UnblockUserAction(
    private val service: FriendsService,
    private val userId: String,
) : suspend (String) -> Unit {
    /**
     * The token comes with each call; the target user id is fixed at construction.
     */
    override suspend fun invoke(token: String) {
        service.client.unblock(token, userId)
    }
}
