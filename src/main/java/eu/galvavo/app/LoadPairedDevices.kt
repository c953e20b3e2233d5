/*
 * Suspends while the repository fetches the paired device list from baseUrl using apiKey.
 */
package eu.galvavo.app

suspend fun loadPairedDevices(baseUrl: String, apiKey: String): List<PairedDeviceSummary> {
    return GalvaVoRepository.fetchPairedDevices(baseUrl, apiKey)
}
