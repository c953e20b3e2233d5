/*
 * Suspends while the repository fetches security events from baseUrl using apiKey.
 */
package eu.galvavo.app

suspend fun loadSecurityEvents(baseUrl: String, apiKey: String): List<SecurityEventSummary> {
    return GalvaVoRepository.fetchSecurityEvents(baseUrl, apiKey)
}
