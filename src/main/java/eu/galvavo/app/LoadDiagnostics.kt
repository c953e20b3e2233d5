/*
 * Suspends while the repository fetches the diagnostics report from baseUrl using apiKey.
 */
package eu.galvavo.app

suspend fun loadDiagnostics(baseUrl: String, apiKey: String): DiagnosticsReportSummary {
    return GalvaVoRepository.fetchDiagnosticsReport(baseUrl, apiKey)
}
