package eu.galvavo.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Trades the one-time pairing token from the PC's QR code for the connection settings. No API key
 * is sent, since this request is how the phone gets one; the token works only once.
 */
internal suspend fun GalvaVoRepository.claimPairingRequest(
    baseUrl: String,
    pairingToken: String,
    deviceName: String
): ConnectionSettings {
    val requestPath = "/api/pairing/claim"
    val connection = URL(normalizeBaseUrl(baseUrl).trimEnd('/') + requestPath).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 15_000
    connection.readTimeout = 120_000
    addClientHeaders(connection)
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

    val payload = JSONObject()
        .put("pairingToken", pairingToken)
        .put("deviceName", deviceName)
        .put("platform", "Android")
        .put("deviceId", clientId.takeIf { it.isNotBlank() })
        .toString()
    connection.outputStream.use { stream ->
        stream.write(payload.toByteArray(Charsets.UTF_8))
    }

    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        throwLocalHttpException("Eslesme dogrulanamadi", requestPath, connection, code, body)
    }
    val json = JSONObject(body)
    // The PC names the address to use from now on; the one in the QR code is the fallback.
    return ConnectionSettings(
        baseUrl = json.optString("baseUrl").ifBlank { baseUrl },
        apiKey = json.getString("apiKey"),
        folderPath = json.optString("folderPath")
    )
}
