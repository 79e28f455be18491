package com.zalvefen.model

import kotlinx.serialization.json.Json

/**
 * Shared Json configurations:
 * `store` pretty-prints its output,
 * `lenient` is the compact form; both ignore unknown keys and accept lenient input.
 */
object ZalveFenJson {

    val store: Json = Json {
        prettyPrint = true
        encodeDefaults = true
        // Lets stored JSON with extra fields still decode; isLenient also accepts unquoted keys
        // and strings.
        ignoreUnknownKeys = true
        isLenient = true
    }

    val lenient: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
    }
}
