/*
 * A private no-op HttpRequestBuilder block that leaves each request untouched.
 */
package com.allavel.launcher.core.net

import io.ktor.client.request.HttpRequestBuilder

private object GetJsonRequestBlock : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) { // intentionally empty
    }
}
