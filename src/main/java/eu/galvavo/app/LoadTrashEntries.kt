/*
 * Suspends while the repository fetches trash entries from baseUrl using apiKey.
 */
package eu.galvavo.app

suspend fun loadTrashEntries(baseUrl: String, apiKey: String): List<TrashEntrySummary> {
    return GalvaVoRepository.fetchTrashEntries(baseUrl, apiKey)
}
