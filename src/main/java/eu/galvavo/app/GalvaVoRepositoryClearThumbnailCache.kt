package eu.galvavo.app

import org.json.JSONObject

/**
 * Deletes the PC's cached thumbnails; they are made again on demand. Any non-2xx status throws.
 */
internal suspend fun GalvaVoRepository.clearThumbnailCacheRequest(baseUrl: String, apiKey: String): StorageCleanupResult {
    val requestPath = "/api/storage/thumbnail-cache"
    val connection = createConnection(baseUrl, requestPath, apiKey, "DELETE")
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        throwLocalHttpException("Onizleme onbellegi temizlenemedi", requestPath, connection, code, body)
    }
    return parseStorageCleanupResult(JSONObject(body))
}
