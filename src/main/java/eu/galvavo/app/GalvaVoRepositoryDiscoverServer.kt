/*
 * Checks a candidate base URL for a GalvaVo pairing endpoint and turns the JSON reply into a
 * DiscoveredServer. The connection is unauthenticated and uses short timeouts. The reply is
 * rejected if its status is not 2xx or its type field is not the pairing marker.
 */
package eu.galvavo.app

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal suspend fun GalvaVoRepository.discoverServerRequest(baseUrl: String): DiscoveredServer {
    // Trailing slashes are removed so the endpoint path is joined without a double slash.
    val cleanBase = baseUrl.trimEnd('/')
    val connection = (URL("$cleanBase/api/pairing").openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // With a 600 ms connect timeout and a 1000 ms read timeout, a probe of an unreachable host
        // fails quickly.
        connectTimeout = 600
        readTimeout = 1000
    }
    val responseCode = connection.responseCode
    val body = readBody(connection, responseCode)
    if (responseCode !in 200..299) {
        throw IllegalStateException("Kesif basarisiz: HTTP $responseCode")
    }

    val json = JSONObject(body)
    if (json.optString("type") != "personalcloud-pairing") {
        throw IllegalStateException("GalvaVo eslesme payload'i bulunamadi.")
    }
    return DiscoveredServer(
        deviceName = json.optString("deviceName").ifBlank { "GalvaVo PC" },
        baseUrl = json.getString("baseUrl"),
    )
}
