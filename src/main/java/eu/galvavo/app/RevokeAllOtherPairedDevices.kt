/*
 * Revokes every other paired device through an API-key POST and returns the counts the server
 * reports. Any count missing from the reply reads as 0.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun GalvaVoRepository.revokeAllOtherPairedDevicesRequest(
    baseUrl: String,
    apiKey: String,
): RevokeDevicesResult = withContext(Dispatchers.IO) {
    val path = "/api/pairing/devices/revoke-all"
    val connection = createConnection(baseUrl, path, apiKey, "POST")
    val code = connection.responseCode
    val body = readBody(connection, code)
    // A non-2xx status is handed to throwLocalHttpException before the body is parsed as JSON.
    if (code !in 200..299) {
        throwLocalHttpException("Cihazlar topluca iptal edilemedi", path, connection, code, body)
    }
    val obj = JSONObject(body)
    RevokeDevicesResult(
        revokedCount = obj.optInt("revokedCount", 0),
        activeRemainingCount = obj.optInt("activeRemainingCount", 0),
    )
}
