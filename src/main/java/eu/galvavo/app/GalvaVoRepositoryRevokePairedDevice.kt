/*
 * Sends a DELETE for one paired device on the IO dispatcher, hands any non-2xx status to
 * throwLocalHttpException, and otherwise returns the server's revoked flag.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun GalvaVoRepository.revokePairedDeviceRequest(
    deviceId: String,
    baseUrl: String,
    apiKey: String
): Boolean = withContext(Dispatchers.IO) {
    val path = "/api/pairing/devices/${encode(deviceId)}"
    val connection = createConnection(baseUrl, path, apiKey, "DELETE")
    val status = connection.responseCode
    val raw = readBody(connection, status)
    if (status !in 200..299) {
        throwLocalHttpException("Cihaz erisimi iptal edilemedi", path, connection, status, raw)
    }
    // A 2xx body without a revoked field yields false.
    JSONObject(raw).optBoolean("revoked", false)
}
