/*
 * Lists vault items over either a bearer-token or an API-key connection, always attaching the
 * vault session token, and parses the JSON array reply in order.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun GalvaVoRepository.fetchVaultItemsRequest(
    bearerAuth: Boolean,
    baseUrl: String,
    path: String,
    auth: String,
    sessionToken: String
): List<VaultItemSummary> = withContext(Dispatchers.IO) {
    val connection = if (bearerAuth) {
        createBearerConnection(baseUrl, path, auth, "GET")
    } else {
        createConnection(baseUrl, path, auth, "GET")
    }
    connection.setRequestProperty("X-GalvaVo-Vault-Session", sessionToken)

    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        // Failures use the error type that matches the connection kind: relay-style for bearer,
        // local-style otherwise.
        if (bearerAuth) {
            throw relayHttpException("Vault listesi alinamadi", path, code, body)
        }
        throwLocalHttpException("Vault listesi alinamadi", path, connection, code, body)
    }

    val array = JSONArray(body)
    buildList {
        for (index in 0 until array.length()) {
            // getJSONObject throws on any element that is not an object, so one bad entry fails
            // the whole list.
            add(parseVaultItem(array.getJSONObject(index)))
        }
    }
}
