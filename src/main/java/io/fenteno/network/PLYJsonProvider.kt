/*
 * Shares one Json instance, with the library's default configuration.
 */
package io.fenteno.network

import kotlinx.serialization.json.Json

internal object PLYJsonProvider {
    val json: Json = Json
}
