/*
 * Announces this device to the server by POSTing its name, platform and client id as UTF-8 JSON
 * with the API key. It returns no data.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun GalvaVoRepository.registerPairingRequest(
    baseUrl: String,
    apiKey: String,
    deviceName: String
) = withContext(Dispatchers.IO) {
    val requestPath = "/api/pairing/register"
    val connection = createConnection(baseUrl, requestPath, apiKey, "POST")
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

    val payload = JSONObject()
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
        throwLocalHttpException("Eslesme bildirimi basarisiz", requestPath, connection, code, body)
    }
}
