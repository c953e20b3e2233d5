/*
 * Sends an API-key DELETE to the server's trash endpoint on the IO dispatcher and parses a 2xx
 * JSON reply into a StorageCleanupResult.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun GalvaVoRepository.emptyTrashRequest(baseUrl: String, apiKey: String): StorageCleanupResult =
    withContext(Dispatchers.IO) {
        val requestPath = "/api/trash"
        val connection = createConnection(baseUrl, requestPath, apiKey, "DELETE")
        val code = connection.responseCode
        val body = readBody(connection, code)
        // Only 2xx replies are parsed. Any other status goes, with its body, to
        // throwLocalHttpException.
        if (code !in 200..299) {
            throwLocalHttpException("Geri donusum kutusu bosaltilamadi", requestPath, connection, code, body)
        }
        parseStorageCleanupResult(JSONObject(body))
    }
