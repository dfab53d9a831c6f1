/*
 * Pairs a content provider with a reference; PlannedDownload optionally carries one as its
 * identity.
 */
package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProviderRef

data class PlannedIdentity(val provider: ContentProvider, val ref: ProviderRef)
