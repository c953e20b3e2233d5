/*
 * Asks the server to restore a trashed item through an API-key POST and maps the JSON reply to a
 * TrashRestoreResult. Missing flags read as false.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun GalvaVoRepository.restoreTrashEntryRequest(
    trashId: String,
    baseUrl: String,
    apiKey: String,
): TrashRestoreResult = withContext(Dispatchers.IO) {
    // The trash id is passed through encode before it is placed in the path segment.
    val path = "/api/trash/${encode(trashId)}/restore"
    val connection = createConnection(baseUrl, path, apiKey, "POST")
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        throwLocalHttpException("Dosya geri yuklenemedi", path, connection, code, body)
    }
    val obj = JSONObject(body)
    // ifBlank turns a whitespace-only restoredRelativePath into an empty string.
    TrashRestoreResult(
        restored = obj.optBoolean("restored", false),
        restoredRelativePath = obj.optString("restoredRelativePath").ifBlank { "" },
        conflictRenamed = obj.optBoolean("conflictRenamed", false),
    )
}
