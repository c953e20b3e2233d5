/*
 * Makes the same request as the Uri download but writes to a File. Missing parent directories are
 * created first, and the number of bytes copied is returned.
 */
package eu.galvavo.app

import java.io.File
import java.io.FileOutputStream

internal suspend fun GalvaVoRepository.downloadFileToLocalFileRequest(
    libraryId: String,
    relativePath: String,
    baseUrl: String,
    apiKey: String,
    targetFile: File,
): Long = run {
    val path = "/api/libraries/$libraryId/content?path=${encode(relativePath)}"
    val connection = createConnection(baseUrl, path, apiKey, "GET")
    val responseCode = connection.responseCode
    if (responseCode !in 200..299) {
        // On a status outside 2xx, the error body is read and passed to throwLocalHttpException
        // together with the connection.
        throwLocalHttpException(
            "Cihaza kayit basarisiz",
            path,
            connection,
            responseCode,
            readBody(connection, responseCode),
        )
    }

    // The result of mkdirs is ignored. If the directory still cannot be created, FileOutputStream
    // throws FileNotFoundException.
    targetFile.parentFile?.mkdirs()
    // An existing file is truncated and rewritten. Both streams close through use, and the byte
    // count from copyTo is the result.
    FileOutputStream(targetFile).use { output ->
        connection.inputStream.use { input ->
            input.copyTo(output)
        }
    }
}
