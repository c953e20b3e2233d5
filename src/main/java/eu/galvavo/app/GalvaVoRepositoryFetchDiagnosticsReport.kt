/*
 * Fetches the diagnostics report with an API-key GET and flattens the nested JSON into a
 * DiagnosticsReportSummary. Each section is read leniently, so absent keys fall back to defaults
 * instead of failing. The whole reply is also kept, pretty-printed, next to the summary.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun GalvaVoRepository.fetchDiagnosticsReportRequest(
    baseUrl: String,
    apiKey: String
): DiagnosticsReportSummary = withContext(Dispatchers.IO) {
    val requestPath = "/api/diagnostics"
    val connection = createConnection(baseUrl, requestPath, apiKey, "GET")
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        throwLocalHttpException("Teshis raporu alinamadi", requestPath, connection, code, body)
    }

    val root = JSONObject(body)
    // A missing or non-object section becomes an empty object. Every field read from it below then
    // takes its default: "unknown" for statuses, false for flags and zero for counts.
    val relay = root.optJSONObject("relay") ?: JSONObject()
    val security = root.optJSONObject("security") ?: JSONObject()
    val storage = root.optJSONObject("storage") ?: JSONObject()
    val recentEvents = root.optJSONArray("recentEvents") ?: JSONArray()
    val recommendations = root.optJSONArray("recommendations") ?: JSONArray()

    // Counts recent events whose severity is warning or error, ignoring case. For example,
    // severities warning, info and ERROR give 2. Entries that are not objects are skipped.
    val warningCount = buildList {
        for (index in 0 until recentEvents.length()) {
            val event = recentEvents.optJSONObject(index)
            val severity = event?.optString("severity").orEmpty()
            if (severity.equals("warning", ignoreCase = true) || severity.equals("error", ignoreCase = true)) {
                add(true)
            }
        }
    }.size

    DiagnosticsReportSummary(
        overallStatus = root.optString("overallStatus").ifBlank { "unknown" },
        generatedAtUtc = root.optString("generatedAtUtc").ifBlank { "" },
        relayStatus = relay.optString("status").ifBlank { "unknown" },
        relayTunnelStatus = relay.optString("tunnelStatus").ifBlank { "unknown" },
        apiKeyLooksWeak = security.optBoolean("apiKeyLooksWeak", false),
        apiKeyQueryAllowed = security.optBoolean("apiKeyQueryAllowed", false),
        activePairedDeviceCount = security.optInt("activePairedDeviceCount", 0),
        revokedPairedDeviceCount = security.optInt("revokedPairedDeviceCount", 0),
        totalBytes = storage.optLong("totalBytes", 0L),
        trashCount = storage.optInt("trashCount", 0),
        recentWarningCount = warningCount,
        recommendations = buildList {
            for (index in 0 until recommendations.length()) {
                // Entries are trimmed and blank ones are dropped, so [" scan ", "  "] yields the
                // single recommendation "scan".
                val item = recommendations.optString(index).trim()
                if (item.isNotBlank()) {
                    add(item)
                }
            }
        },
        rawJson = root.toString(2)
    )
}
