/*
 * Hands the string to NetworkViewModel.checkMc and returns the resulting SubdomainCheck untouched.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.SubdomainCheck

private suspend fun checkSubdomain(vm: NetworkViewModel, it: String): SubdomainCheck = vm.checkMc(it)
