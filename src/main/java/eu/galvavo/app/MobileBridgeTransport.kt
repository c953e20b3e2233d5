/*
 * Client for a phone-to-PC bridge HTTP API that can reach the PC either directly or through a
 * relay that proxies to a chosen PC. open() chooses the route once and builds an instance whose
 * base URL, path prefixes and credentials then stay fixed. In local mode it sends the API key and
 * no Authorization header, and in relay mode it sends a bearer token and no API key. JSON calls go
 * through requestJson or requestCompanionJson into jsonRequest, while raw chunk transfers use
 * openConnection, and every call opens and disconnects its own connection. Any status outside
 * 200..299 becomes a MobileBridgeHttpException.
 */
package eu.galvavo.app

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so the pairing of prefixes with either the bearer token or the API
 * key is only ever set up by open().
 */
internal class MobileBridgeTransport private constructor(
    private val context: Context,
    private val baseUrl: String,
    private val pathPrefix: String,
    private val companionPathPrefix: String,
    private val authorization: String?,
    private val apiKey: String?
) {
    fun updateInventory(phoneId: String, deviceName: String, entries: List<MobileInventoryEntry>) {
        // A null battery percent is sent as JSONObject.NULL below, because org.json's put with a
        // plain null removes the key instead of writing a JSON null.
        val (batteryPercent, isCharging) = context.readBatteryStatus()
        val items = JSONArray()
        entries.forEach { entry ->
            items.put(JSONObject()
                .put("id", entry.id)
                .put("name", entry.name)
                .put("relativePath", entry.relativePath)
                .put("contentType", entry.contentType)
                .put("size", entry.size)
                .put("modifiedAtUtc", entry.modifiedAtUtc)
                .put("kind", entry.kind))
        }

        // The response body is ignored, so a non-2xx status, which throws, is the only sign of
        // failure.
        requestJson(
            route = "/inventory",
            method = "PUT",
            body = JSONObject()
                .put("deviceId", phoneId)
                .put("deviceName", deviceName)
                .put("platform", "Android ${Build.VERSION.RELEASE}")
                .put("batteryPercent", batteryPercent ?: JSONObject.NULL)
                .put("isCharging", isCharging)
                .put("availableBytes", availableStorageBytes())
                .put("totalBytes", totalStorageBytes())
                .put("networkType", context.currentNetworkType())
                .put("appVersion", context.appVersionName())
                .put("items", items)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
    }

    fun claim(phoneId: String, limit: Int): List<MobileBridgeCommand> {
        val response = requestJson(
            route = "/commands/claim",
            method = "POST",
            body = JSONObject()
                .put("deviceId", phoneId)
                .put("limit", limit)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
        // The claim response must be a top-level JSON array, or JSONArray throws JSONException; a
        // response of [] gives an empty list.
        val commands = JSONArray(response)
        return buildList {
            repeat(commands.length()) { index ->
                add(parseCommand(commands.getJSONObject(index)))
            }
        }
    }

    fun uploadCompanionEvents(phoneId: String, batch: PendingCompanionBatch) {
        requestCompanionJson(
            route = "/events",
            method = "POST",
            body = JSONObject()
                .put("deviceId", phoneId)
                .put("notifications", batch.notifications)
                .put("clipboard", batch.clipboard ?: JSONObject.NULL)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
    }

    fun claimCompanion(phoneId: String, limit: Int): List<CompanionBridgeCommand> {
        val response = requestCompanionJson(
            route = "/commands/claim",
            method = "POST",
            body = JSONObject()
                .put("deviceId", phoneId)
                .put("limit", limit)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
        val commands = JSONArray(response)
        return buildList {
            repeat(commands.length()) { index ->
                val item = commands.getJSONObject(index)
                // A missing or blank notificationId becomes null, while a missing text stays the
                // empty string that optString returns.
                add(CompanionBridgeCommand(
                    id = item.getString("id"),
                    type = item.getString("type"),
                    text = item.optString("text"),
                    notificationId = item.optString("notificationId")
                        .takeIf(String::isNotBlank)))
            }
        }
    }

    fun completeCompanion(commandId: String, success: Boolean, error: String?) {
        requestCompanionJson(
            route = "/commands/${encode(commandId)}/complete",
            method = "POST",
            body = JSONObject()
                .put("success", success)
                .put("error", error?.take(500) ?: JSONObject.NULL)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * This uses openConnection instead of jsonRequest so it can ask for application/octet-stream
     * and return the body as raw bytes.
     */
    fun downloadChunk(commandId: String, offset: Long, length: Int): ByteArray {
        val connection = openConnection("/commands/${encode(commandId)}/content" +
            "?offset=$offset&length=$length", "GET")
        connection.setRequestProperty("Accept", "application/octet-stream")
        val responseCode = connection.responseCode
        // On failure the response text is read before disconnecting so that a server error message
        // can be put into the exception.
        if (responseCode !in 200..299) {
            val error = readResponseText(connection, responseCode)
            connection.disconnect()
            throw MobileBridgeHttpException(
                responseCode,
                extractError(error) ?: "Telefon indirme parcasi alinamadi."
            )
        }
        val bytes = connection.inputStream.use { it.readBytes() }
        connection.disconnect()
        // The only check on the body is its size, which must be between 1 and 2 * 1024 * 1024 =
        // 2,097,152 bytes; an empty 200 response therefore still throws IOException.
        if (bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) {
            throw IOException("Telefon indirme parcasi gecersiz boyutta.")
        }
        return bytes
    }

    fun uploadChunk(
        commandId: String,
        offset: Long,
        totalSize: Long,
        bytes: ByteArray
    ): MobileBridgeCommand {
        // The hash is taken over exactly the bytes written below and sent in the query with the
        // offset and total size.
        val checksum = sha256Hex(bytes)
        val connection = openConnection("/commands/${encode(commandId)}/upload" +
            "?offset=$offset&totalSize=$totalSize&sha256=$checksum", "POST")
        connection.doOutput = true
        // Fixed-length streaming sends a Content-Length of bytes.size and must be set before
        // outputStream is opened; writing any other number of bytes makes HttpURLConnection fail.
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        connection.outputStream.use { output -> output.write(bytes) }

        // Reading responseCode finishes the request, and the body is read before disconnect for
        // both success and error.
        val responseCode = connection.responseCode
        val response = readResponseText(connection, responseCode)
        connection.disconnect()
        if (responseCode !in 200..299) {
            throw MobileBridgeHttpException(
                responseCode,
                extractError(response) ?: "Telefon yukleme parcasi gonderilemedi."
            )
        }
        // A successful upload returns the command's updated state, for example its
        // transferredBytes.
        return parseCommand(JSONObject(response))
    }

    fun complete(commandId: String, success: Boolean, error: String?): MobileBridgeCommand {
        val body = JSONObject()
            .put("success", success)
            .put("error", error ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return parseCommand(JSONObject(requestJson(
            route = "/commands/${encode(commandId)}/complete",
            method = "POST",
            body = body)))
    }

    /**
     * This and requestCompanionJson differ only in the path prefix, which sends the same
     * credentials to the mobile-bridge or the device-companion routes.
     */
    private fun requestJson(route: String, method: String, body: ByteArray? = null): String =
        jsonRequest(
            baseUrl = baseUrl,
            path = pathPrefix + route,
            method = method,
            body = body,
            authorization = authorization,
            apiKey = apiKey,
            context = context
        )

    private fun requestCompanionJson(
        route: String,
        method: String,
        body: ByteArray? = null
    ): String =
        jsonRequest(
            baseUrl = baseUrl,
            path = companionPathPrefix + route,
            method = method,
            body = body,
            authorization = authorization,
            apiKey = apiKey,
            context = context
        )

    /**
     * Only the mobile-bridge prefix is used here. Unlike jsonRequest, no Accept header is set, so
     * each caller adds its own, and baseUrl is not trimmed again because open() already trimmed
     * it.
     */
    private fun openConnection(route: String, method: String): HttpURLConnection =
        (URL(baseUrl + pathPrefix + route).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 120_000
            authorization?.let { setRequestProperty("Authorization", it) }
            apiKey?.let { setRequestProperty("X-Api-Key", it) }
            addClientHeaders(context)
        }

    /**
     * A missing id or type throws JSONException. Other fields fall back to defaults: itemId and
     * sha256 become null when blank, fileName becomes "GalvaVo.bin", contentType becomes
     * application/octet-stream, and size and transferredBytes become 0.
     */
    private fun parseCommand(json: JSONObject): MobileBridgeCommand {
        return MobileBridgeCommand(
            id = json.getString("id"),
            type = json.getString("type"),
            itemId = json.optString("itemId").takeIf(String::isNotBlank),
            fileName = json.optString("fileName").ifBlank { "GalvaVo.bin" },
            contentType = json.optString("contentType")
                .ifBlank { "application/octet-stream" },
            size = json.optLong("size", 0L),
            sha256 = json.optString("sha256").takeIf(String::isNotBlank),
            transferredBytes = json.optLong("transferredBytes", 0L))
    }

    companion object {
        suspend fun open(
            context: Context,
            localSettings: ConnectionSettings,
            relaySettings: RelayUiSettings
        ): MobileBridgeTransport {
            if (!relaySettings.enabled) {
                return MobileBridgeTransport(context, localSettings.baseUrl.trimEnd('/'),
                    "/api/mobile-bridge", "/api/device-companion", null, localSettings.apiKey)
            }

            val relayBase = relaySettings.relayUrl.trimEnd('/')
            val loginBody = JSONObject()
                .put("username", relaySettings.username)
                .put("password", relaySettings.password)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Login runs without credentials, and a response that lacks accessToken throws
            // JSONException before any device lookup.
            val login = jsonRequest(relayBase, "/api/auth/login", "POST", loginBody,
                authorization = null, apiKey = null, context = context)
            val token = JSONObject(login).getString("accessToken")
            val devices = jsonRequest(relayBase, "/api/devices", "GET", null,
                authorization = "Bearer $token", apiKey = null, context = context)
            val deviceArray = JSONArray(devices)
            // Prefer the configured device; otherwise fall back to any device with a live tunnel.
            val selectedDeviceId = buildList {
                // The device array is turned into a list twice, once for each pass. For example,
                // with devices A (not connected) and B (connected) and A configured, the first
                // pass finds nothing and the fallback picks B. If the configured id is blank, a
                // connected device with no deviceId can match the first pass, but takeIf turns its
                // empty id into null and the fallback still runs.
                repeat(deviceArray.length()) { index -> add(deviceArray.getJSONObject(index)) }
            }.firstOrNull { device ->
                device.optBoolean("tunnelConnected", false) &&
                    device.optString("deviceId").equals(relaySettings.deviceId, ignoreCase = true)
            }?.optString("deviceId")?.takeIf(String::isNotBlank)
                ?: buildList {
                    repeat(deviceArray.length()) { index -> add(deviceArray.getJSONObject(index)) }
                }.firstOrNull { device ->
                    device.optBoolean("tunnelConnected", false)
                }?.optString("deviceId")

            // After isNullOrBlank returns false, Kotlin smart-casts selectedDeviceId to non-null
            // for the prefixes below; with no connected device, the relay path ends here with
            // status 503.
            if (selectedDeviceId.isNullOrBlank()) {
                throw MobileBridgeHttpException(503, "PC relay tuneli su an hazir degil.")
            }

            return MobileBridgeTransport(
                context = context,
                baseUrl = relayBase,
                pathPrefix = "/api/proxy/${encode(selectedDeviceId)}/mobile-bridge",
                companionPathPrefix =
                    "/api/proxy/${encode(selectedDeviceId)}/device-companion",
                authorization = "Bearer $token",
                apiKey = null)
        }

        /**
         * This is form-style encoding from URLEncoder, used here for command and device ids inside
         * URL paths.
         */
        private fun encode(value: String): String =
            URLEncoder.encode(value, Charsets.UTF_8.name())

        private fun jsonRequest(
            baseUrl: String,
            path: String,
            method: String,
            body: ByteArray?,
            authorization: String?,
            apiKey: String?,
            context: Context
        ): String {
            // baseUrl is trimmed here as well because open() calls this with the relay URL before
            // any instance exists.
            val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            // Connections time out after 15 seconds for connect and 120 seconds for each read, the
            // same values openConnection uses.
            connection.readTimeout = 120_000
            connection.setRequestProperty("Accept", "application/json")
            authorization?.let { connection.setRequestProperty("Authorization", it) }
            apiKey?.let { connection.setRequestProperty("X-Api-Key", it) }
            connection.addClientHeaders(context)
            // A GET with a null body never sets doOutput, so no request body or Content-Type is
            // sent.
            if (body != null) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output -> output.write(body) }
            }

            val responseCode = connection.responseCode
            val response = readResponseText(connection, responseCode)
            connection.disconnect()
            // The error text is taken from an "error" field in a JSON body. If the body does not
            // parse, for example an HTML 404 page, runCatching gives null and the message falls
            // back to "Mobil kopru HTTP 404".
            if (responseCode !in 200..299) {
                throw MobileBridgeHttpException(
                    responseCode,
                    runCatching { JSONObject(response).optString("error") }.getOrNull()
                        ?.takeIf(String::isNotBlank)
                        ?: "Mobil kopru HTTP $responseCode")
            }
            // The raw text is returned, and each caller parses it as a JSONObject or JSONArray as
            // its route needs.
            return response
        }
    }
}
