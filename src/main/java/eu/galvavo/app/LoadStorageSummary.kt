/*
 * Fetches the storage summary through the repository; the result may be null.
 */
package eu.galvavo.app

suspend fun loadStorageSummary(baseUrl: String, apiKey: String): StorageSummary? {
    return GalvaVoRepository.fetchStorageSummary(baseUrl, apiKey)
}
