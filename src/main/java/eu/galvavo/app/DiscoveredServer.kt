/*
 * Carries a server's device name, base URL and an API key defaulting to empty.
 */
package eu.galvavo.app

internal data class DiscoveredServer(
    val deviceName: String,
    val baseUrl: String,
    val apiKey: String = "",
)
