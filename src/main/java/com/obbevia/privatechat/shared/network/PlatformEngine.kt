/*
 * Supplies the OkHttp engine, set to retry after connection failures.
 */
package com.obbevia.privatechat.shared.network

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

fun createPlatformEngine(): HttpClientEngine = OkHttp.create {
    config {
        retryOnConnectionFailure(true)
    }
}
