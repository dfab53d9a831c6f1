package com.allavel.launcher.features.friends

import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonObject

// Pushes the profile changes via updateMe with the "profile saved" text.

internal suspend fun saveProfileChanges(friends: FriendsService, changes: JsonObject) =
    friends.updateMe(changes, UiText.of(FriendsStrings.profileSaved))
