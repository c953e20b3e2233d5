/*
 * Works like the vault Uri download, with the same auth choice, session header and error split,
 * but writes to a local File after creating its parent folders.
 */
package eu.galvavo.app

import java.io.File

internal suspend fun downloadVaultItemToFileRequest(
    bearerAuth: Boolean,
    baseUrl: String,
    path: String,
    auth: String,
    sessionToken: String,
    destination: File
): Long {
    // When bearerAuth is true, auth is used as the bearer token. Otherwise it goes to
    // createConnection directly.
    val connection = if (bearerAuth) GalvaVoRepository.createBearerConnection(baseUrl, path, auth, "GET") else GalvaVoRepository.createConnection(baseUrl, path, auth, "GET")
    connection.setRequestProperty("X-GalvaVo-Vault-Session", sessionToken)
    val code = connection.responseCode
    if (code !in 200..299) {
        val body = GalvaVoRepository.readBody(connection, code)
        if (bearerAuth) {
            throw relayHttpException("Vault dosyasi acilamadi", path, code, body)
        }
        GalvaVoRepository.throwLocalHttpException("Vault dosyasi acilamadi", path, connection, code, body)
    }
    destination.parentFile?.mkdirs()
    // There is no try/catch here, so I/O failures reach the caller as raw IOExceptions.
    return destination.outputStream().use { output ->
        connection.inputStream.use { input ->
            input.copyTo(output)
        }
    }
}
