/*
 * Builds Ktor HTTP clients on the platform engine, with JSON content negotiation and shared
 * timeouts. The second overload runs the caller's block after these defaults, so its configuration
 * is applied last.
 */
package com.obbevia.privatechat.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Used for both the whole-request and socket timeouts, so a streamed reply is cut off after four
 * minutes; connecting gets 30 seconds.
 */
private const val TRANSPORT_TIMEOUT_MS = 240_000L

fun createHttpClient(): HttpClient = HttpClient(createPlatformEngine()) {
    install(ContentNegotiation) {
        json(Json {
            // Unknown response fields are skipped, and defaults are encoded so that fields left at
            // their default values are still sent.
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        })
    }
    install(HttpTimeout) {
        requestTimeoutMillis = TRANSPORT_TIMEOUT_MS
        connectTimeoutMillis = 30_000
        socketTimeoutMillis = TRANSPORT_TIMEOUT_MS
    }
}

fun createHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(createPlatformEngine()) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = TRANSPORT_TIMEOUT_MS
            connectTimeoutMillis = 30_000
            socketTimeoutMillis = TRANSPORT_TIMEOUT_MS
        }
        block()
    }
