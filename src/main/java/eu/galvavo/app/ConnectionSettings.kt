/*
 * Bundles server address, key and folder path. Only address and key decide isConfigured.
 */
package eu.galvavo.app

data class ConnectionSettings(
    val baseUrl: String,
    val apiKey: String,
    val folderPath: String
) {
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && apiKey.isNotBlank()
}
