/*
 * Talks to a file server over HTTP, either directly with an X-Api-Key header or through a relay
 * with a Bearer token, and turns the JSON replies into the app's summary types. Public suspend
 * methods either hand the blocking work to a request function on Dispatchers.IO, or fetch JSON
 * through the private requestJson* helpers and map each element field by field. The connection
 * builders, URL normalizers and multipart writers below are the shared plumbing that those request
 * paths build on. The one shared state is the client identity set by configureClientIdentity; it
 * should run before requests, since until then clientId is empty and no client headers are sent.
 * Relay URLs are checked by requireSecureRelayUrl before any relay connection or relay media URL
 * is built.
 */
package eu.galvavo.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object GalvaVoRepository {
    @Volatile
    internal var clientId: String = ""
        private set

    /**
     * Holds the default name until configureClientIdentity runs. It is only sent while clientId is
     * non-blank.
     */
    @Volatile
    private var clientName: String = "GalvaVo Android"

    /**
     * clientId is assigned before clientName, so a request racing with this call can briefly send
     * the new id with the old name.
     */
    fun configureClientIdentity(context: Context) {
        clientId = loadClientId(context)
        clientName = androidDeviceName()
    }

    /**
     * Runs the blocking register request on the IO dispatcher and returns the string that request
     * produces.
     */
    suspend fun relayRegister(relayUrl: String, username: String, password: String): String =
        withContext(Dispatchers.IO) { relayRegisterRequest(relayUrl, username, password) }

    suspend fun relayLogin(relayUrl: String, username: String, password: String): String =
        withContext(Dispatchers.IO) { relayLoginRequest(relayUrl, username, password) }

    /**
     * Only the HTTP call runs on IO; the mapping below runs back in the caller's context. deviceId
     * and deviceName are required, so a missing one throws JSONException and fails the whole list.
     * Blank optional strings become null, isClaimed defaults to true and tunnelConnected to false
     * when absent.
     */
    suspend fun fetchRelayDevices(relayUrl: String, accessToken: String): List<RelayDeviceSummary> {
        val array = requestJsonArrayWithBearer(relayUrl, "/api/devices", accessToken)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Entries that are not objects, or whose id is blank after trimming, are skipped,
                // and the set drops duplicates. For example [{"id":" a "},{"id":"a"},"x"] gives
                // {"a"}. A missing array gives an empty set.
                val libraries = item.optJSONArray("libraries")?.let { value ->
                    buildSet {
                        for (libraryIndex in 0 until value.length()) {
                            val libraryId = value.optJSONObject(libraryIndex)
                                ?.optString("id")
                                ?.trim()
                                .orEmpty()
                            if (libraryId.isNotBlank()) {
                                add(libraryId)
                            }
                        }
                    }
                }.orEmpty()
                add(
                    RelayDeviceSummary(
                        deviceId = item.getString("deviceId"),
                        deviceName = item.getString("deviceName"),
                        publicBaseUrl = item.optString("publicBaseUrl").takeIf { it.isNotBlank() },
                        localApiBaseUrl = item.optString("localApiBaseUrl").takeIf { it.isNotBlank() },
                        isClaimed = item.optBoolean("isClaimed", true),
                        tunnelConnected = item.optBoolean("tunnelConnected", false),
                        libraryIds = libraries,
                        lastSeenUtc = item.optString("lastSeenUtc").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }

    suspend fun claimRelayDevice(relayUrl: String, accessToken: String, deviceId: String) {
        withContext(Dispatchers.IO) { claimRelayDeviceRequest(relayUrl, accessToken, deviceId) }
    }

    /**
     * Like the other wrappers, only switches to the IO dispatcher and hands the arguments to the
     * request function in the order it takes them.
     */
    suspend fun deleteRelayDevice(relayUrl: String, accessToken: String, deviceId: String) {
        withContext(Dispatchers.IO) { deleteRelayDeviceRequest(deviceId, relayUrl, accessToken) }
    }

    /**
     * Every segment goes through encode, which is form encoding: folder "My Photos/2020" becomes
     * path=My+Photos%2F2020. A blank folder leaves out the path query, which asks for the library
     * root.
     */
    suspend fun fetchFilesViaRelay(
        relayUrl: String,
        accessToken: String,
        deviceId: String,
        libraryId: String,
        folder: String
    ): List<RemoteFileItem> {
        val path = if (folder.isBlank()) {
            "/api/proxy/${encode(deviceId)}/libraries/${encode(libraryId)}/files"
        } else {
            "/api/proxy/${encode(deviceId)}/libraries/${encode(libraryId)}/files?path=${encode(folder)}"
        }

        val array = requestJsonArrayWithBearer(relayUrl, path, accessToken)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    RemoteFileItem(
                        name = item.getString("name"),
                        relativePath = item.getString("relativePath"),
                        isDirectory = item.getBoolean("isDirectory"),
                        size = if (item.isNull("size")) null else item.getLong("size"),
                        lastModifiedUtc = item.getString("lastModifiedUtc"),
                        isFavorite = item.optBoolean("isFavorite", false)
                    )
                )
            }
        }
    }

    /**
     * Direct variant of the listing above. Here libraryId goes into the path as given and only
     * folder is encoded.
     */
    suspend fun fetchFiles(baseUrl: String, apiKey: String, libraryId: String, folder: String): List<RemoteFileItem> {
        val path = if (folder.isBlank()) {
            "/api/libraries/$libraryId/files"
        } else {
            "/api/libraries/$libraryId/files?path=${encode(folder)}"
        }

        val array = requestJsonArray(baseUrl, path, apiKey)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    RemoteFileItem(
                        name = item.getString("name"),
                        relativePath = item.getString("relativePath"),
                        isDirectory = item.getBoolean("isDirectory"),
                        size = if (item.isNull("size")) null else item.getLong("size"),
                        lastModifiedUtc = item.getString("lastModifiedUtc"),
                        isFavorite = item.optBoolean("isFavorite", false)
                    )
                )
            }
        }
    }

    /**
     * Only deviceId is required; a blank name or platform falls back to fixed labels, and a blank
     * remote address or revocation time becomes null.
     */
    suspend fun fetchPairedDevices(baseUrl: String, apiKey: String): List<PairedDeviceSummary> {
        val array = requestJsonArray(baseUrl, "/api/pairing/devices", apiKey)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    PairedDeviceSummary(
                        deviceId = item.getString("deviceId"),
                        deviceName = item.optString("deviceName").ifBlank { "GalvaVo Android" },
                        platform = item.optString("platform").ifBlank { "Android" },
                        pairedAtUtc = item.optString("pairedAtUtc").ifBlank { "" },
                        lastSeenUtc = item.optString("lastSeenUtc").ifBlank { "" },
                        lastRemoteAddress = item.optString("lastRemoteAddress").takeIf { it.isNotBlank() },
                        revokedAtUtc = item.optString("revokedAtUtc").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }

    suspend fun revokePairedDevice(baseUrl: String, apiKey: String, deviceId: String): Boolean =
        withContext(Dispatchers.IO) { revokePairedDeviceRequest(deviceId, baseUrl, apiKey) }

    /**
     * The result type comes from the request function; this wrapper only moves the call onto the
     * IO dispatcher.
     */
    suspend fun revokeAllOtherPairedDevices(baseUrl: String, apiKey: String): RevokeDevicesResult =
        withContext(Dispatchers.IO) { revokeAllOtherPairedDevicesRequest(baseUrl, apiKey) }

    /**
     * The limit of 20 is fixed in the path; the order of the events is whatever the server
     * returns.
     */
    suspend fun fetchSecurityEvents(baseUrl: String, apiKey: String): List<SecurityEventSummary> {
        val array = requestJsonArray(baseUrl, "/api/security/events?limit=20", apiKey)
        return parseSecurityEvents(array)
    }

    suspend fun fetchSecurityEventsViaRelay(
        relayUrl: String,
        accessToken: String,
        deviceId: String
    ): List<SecurityEventSummary> {
        val path = "/api/proxy/${encode(deviceId)}/security/events?limit=20"
        val array = requestJsonArrayWithBearer(relayUrl, path, accessToken)
        return parseSecurityEvents(array)
    }

    /**
     * Shared by the direct and relay event fetches so both give the same defaults. Only id is
     * required; a blank severity becomes "info", a blank type "event", and a blank title a fixed
     * fallback string.
     */
    private fun parseSecurityEvents(array: JSONArray): List<SecurityEventSummary> =
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    SecurityEventSummary(
                        id = item.getString("id"),
                        timestampUtc = item.optString("timestampUtc").ifBlank { "" },
                        severity = item.optString("severity").ifBlank { "info" },
                        type = item.optString("type").ifBlank { "event" },
                        title = item.optString("title").ifBlank { "Guvenlik olayi" },
                        detail = item.optString("detail").takeIf { it.isNotBlank() }.orEmpty(),
                        deviceId = item.optString("deviceId").takeIf { it.isNotBlank() },
                        remoteAddress = item.optString("remoteAddress").takeIf { it.isNotBlank() },
                        remoteAddressHint = item.optString("remoteAddressHint").takeIf { it.isNotBlank() }
                    )
                )
            }
        }

    /**
     * originalRelativePath falls back to the raw fileName before that field gets its own default.
     * So {"id":"t1","fileName":"a.jpg"} gives "a.jpg" for both, while an entry with neither field
     * gets an empty originalRelativePath but the fallback word as fileName.
     */
    suspend fun fetchTrashEntries(baseUrl: String, apiKey: String): List<TrashEntrySummary> {
        val array = requestJsonArray(baseUrl, "/api/trash?limit=20", apiKey)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    TrashEntrySummary(
                        id = item.getString("id"),
                        libraryId = item.optString("libraryId").ifBlank { "" },
                        originalRelativePath = item.optString("originalRelativePath")
                            .ifBlank { item.optString("fileName") },
                        fileName = item.optString("fileName").ifBlank { "dosya" },
                        size = item.optLong("size", 0),
                        trashedAtUtc = item.optString("trashedAtUtc").ifBlank { "" }
                    )
                )
            }
        }
    }

    suspend fun fetchStorageSummary(baseUrl: String, apiKey: String): StorageSummary {
        val json = requestJsonObject(baseUrl, "/api/storage/summary", apiKey)
        return parseStorageSummary(json)
    }

    /**
     * The relay's upload-policy reply is parsed with the same parser as the full summary, so any
     * field it leaves out comes back as 0, empty or false.
     */
    suspend fun fetchStorageUploadPolicyViaRelay(
        relayUrl: String,
        accessToken: String,
        deviceId: String
    ): StorageSummary {
        val path = "/api/proxy/${encode(deviceId)}/storage/upload-policy"
        val json = requestJsonObjectWithBearer(relayUrl, path, accessToken)
        return parseStorageSummary(json)
    }

    /**
     * Every field is optional. Numbers default to 0 except trashRetentionDays, which defaults to
     * 30, and a missing libraries array gives an empty list.
     */
    private fun parseStorageSummary(json: JSONObject): StorageSummary {
        val librariesArray = json.optJSONArray("libraries") ?: JSONArray()
        return StorageSummary(
            totalBytes = json.optLong("totalBytes", 0),
            libraries = buildList {
                for (index in 0 until librariesArray.length()) {
                    val item = librariesArray.getJSONObject(index)
                    // The library name falls back to the id and then to "Library": {"id":"docs"}
                    // gives id "docs" and name "docs", while {} gives id "library" and name
                    // "Library".
                    add(
                        LibraryStorageSummary(
                            id = item.optString("id").ifBlank { "library" },
                            name = item.optString("name")
                                .ifBlank { item.optString("id").ifBlank { "Library" } },
                            bytes = item.optLong("bytes", 0),
                            fileCount = item.optLong("fileCount", 0),
                            allowedUploadExtensions = item.optJSONArray("allowedUploadExtensions")
                                .toStringList()
                        )
                    )
                }
            },
            diskFreeBytes = json.optLong("diskFreeBytes", 0),
            diskTotalBytes = json.optLong("diskTotalBytes", 0),
            maxUploadFilesPerRequest = json.optInt("maxUploadFilesPerRequest", 0),
            maxUploadFileBytes = json.optLong("maxUploadFileBytes", 0),
            maxUploadRequestBytes = json.optLong("maxUploadRequestBytes", 0),
            minFreeDiskBytes = json.optLong("minFreeDiskBytes", 0),
            blockedUploadExtensions = json.optJSONArray("blockedUploadExtensions")
                .toStringList(),
            supportsDuplicateSkip = json.optBoolean("supportsDuplicateSkip", false),
            duplicateSkipMode = json.optString("duplicateSkipMode").ifBlank { "" },
            trashBytes = json.optLong("trashBytes", 0),
            trashCount = json.optInt("trashCount", 0),
            trashRetentionDays = json.optInt("trashRetentionDays", 30),
            thumbnailCacheBytes = json.optLong("thumbnailCacheBytes", 0),
            thumbnailCacheFileCount = json.optLong("thumbnailCacheFileCount", 0),
            generatedAtUtc = json.optString("generatedAtUtc").ifBlank { "" }
        )
    }

    /**
     * The cleanup, diagnostics and restore wrappers only move their request onto the IO
     * dispatcher; exceptions from the request reach the caller unchanged.
     */
    suspend fun emptyTrash(baseUrl: String, apiKey: String): StorageCleanupResult =
        withContext(Dispatchers.IO) { emptyTrashRequest(baseUrl, apiKey) }

    suspend fun clearThumbnailCache(baseUrl: String, apiKey: String): StorageCleanupResult =
        withContext(Dispatchers.IO) { clearThumbnailCacheRequest(baseUrl, apiKey) }

    suspend fun fetchDiagnosticsReport(baseUrl: String, apiKey: String): DiagnosticsReportSummary =
        withContext(Dispatchers.IO) { fetchDiagnosticsReportRequest(baseUrl, apiKey) }

    suspend fun restoreTrashEntry(baseUrl: String, apiKey: String, trashId: String): TrashRestoreResult =
        withContext(Dispatchers.IO) { restoreTrashEntryRequest(trashId, baseUrl, apiKey) }

    /**
     * overwrite defaults to false, so unless a caller asks, the file is sent without requesting an
     * overwrite.
     */
    suspend fun uploadFiles(
        context: Context,
        baseUrl: String,
        apiKey: String,
        libraryId: String,
        folder: String?,
        uris: List<Uri>,
        overwrite: Boolean = false
    ): UploadResult = withContext(Dispatchers.IO) {
        uploadFilesRequest(libraryId, baseUrl, apiKey, folder, overwrite, uris, context)
    }

    suspend fun uploadFilesViaRelay(
        context: Context,
        relayUrl: String,
        accessToken: String,
        deviceId: String,
        libraryId: String,
        folder: String?,
        uris: List<Uri>,
        overwrite: Boolean = false
    ): UploadResult = withContext(Dispatchers.IO) {
        uploadFilesViaRelayRequest(deviceId, libraryId, relayUrl, accessToken, folder, overwrite, uris, context)
    }

    /**
     * The Uri download variants take a Context so the destination can be written through a content
     * resolver; the File variants below write to a plain file instead.
     */
    suspend fun downloadFile(
        context: Context,
        baseUrl: String,
        apiKey: String,
        libraryId: String,
        filePath: String,
        destination: Uri
    ): Long = withContext(Dispatchers.IO) {
        downloadFileRequest(libraryId, filePath, baseUrl, apiKey, context, destination)
    }

    suspend fun downloadFileToLocalFile(
        baseUrl: String,
        apiKey: String,
        libraryId: String,
        filePath: String,
        destination: File
    ): Long = withContext(Dispatchers.IO) {
        downloadFileToLocalFileRequest(libraryId, filePath, baseUrl, apiKey, destination)
    }

    suspend fun downloadFileViaRelay(
        context: Context,
        relayUrl: String,
        accessToken: String,
        deviceId: String,
        libraryId: String,
        filePath: String,
        destination: Uri
    ): Long = withContext(Dispatchers.IO) {
        downloadFileViaRelayRequest(deviceId, libraryId, filePath, relayUrl, accessToken, context, destination)
    }

    suspend fun downloadFileToLocalFileViaRelay(
        relayUrl: String,
        accessToken: String,
        deviceId: String,
        libraryId: String,
        filePath: String,
        destination: File
    ): Long = withContext(Dispatchers.IO) {
        downloadFileToLocalFileViaRelayRequest(deviceId, libraryId, filePath, relayUrl, accessToken, destination)
    }

    /**
     * Returns the Int produced by the delete request for the given relative paths.
     */
    suspend fun deleteFiles(
        baseUrl: String,
        apiKey: String,
        libraryId: String,
        relativePaths: List<String>
    ): Int = withContext(Dispatchers.IO) { deleteFilesRequest(libraryId, baseUrl, apiKey, relativePaths) }

    suspend fun deleteFilesViaRelay(
        relayUrl: String,
        accessToken: String,
        deviceId: String,
        libraryId: String,
        relativePaths: List<String>
    ): Int = withContext(Dispatchers.IO) {
        deleteFilesViaRelayRequest(deviceId, libraryId, relayUrl, accessToken, relativePaths)
    }

    /**
     * The Boolean result is whatever the favorite request returns; this wrapper adds only the
     * dispatcher switch.
     */
    suspend fun setFavorite(
        baseUrl: String,
        apiKey: String,
        libraryId: String,
        relativePath: String,
        favorite: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        setFavoriteRequest(libraryId, baseUrl, apiKey, relativePath, favorite)
    }


    suspend fun setFavoriteViaRelay(
        relayUrl: String,
        accessToken: String,
        deviceId: String,
        libraryId: String,
        relativePath: String,
        favorite: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        setFavoriteViaRelayRequest(deviceId, libraryId, relayUrl, accessToken, relativePath, favorite)
    }
    suspend fun registerPairing(baseUrl: String, apiKey: String, deviceName: String) {
        withContext(Dispatchers.IO) { registerPairingRequest(baseUrl, apiKey, deviceName) }
    }

    /**
     * Unlike registerPairing, this call authenticates with the pairing token it is given and
     * returns the ConnectionSettings built by the claim request.
     */
    suspend fun claimPairing(baseUrl: String, pairingToken: String, deviceName: String): ConnectionSettings =
        withContext(Dispatchers.IO) { claimPairingRequest(baseUrl, pairingToken, deviceName) }

    /**
     * Takes only a base URL, so discovery runs before any key or token is known.
     */
    suspend fun discoverServer(baseUrl: String): DiscoveredServer =
        withContext(Dispatchers.IO) { discoverServerRequest(baseUrl) }

    /**
     * The URL carries no credentials, so whatever loads it has to send the X-Api-Key header
     * itself, as localMediaHeaders provides. Only filePath is encoded.
     */
    fun buildContentUrl(baseUrl: String, apiKey: String, libraryId: String, filePath: String): String {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl).trimEnd('/')
        val encodedPath = encode(filePath)
        return "$normalizedBaseUrl/api/libraries/$libraryId/content?path=$encodedPath"
    }

    /**
     * requireSecureRelayUrl throws IllegalArgumentException for a plain http relay before any URL
     * is built. The token travels as a header from relayMediaHeaders, never in the URL.
     */
    fun buildRelayContentUrl(relayUrl: String, accessToken: String, deviceId: String, libraryId: String, filePath: String): String {
        requireSecureRelayUrl(relayUrl)
        val normalizedBaseUrl = normalizeRelayUrl(relayUrl).trimEnd('/')
        val encodedDeviceId = encode(deviceId)
        val encodedLibraryId = encode(libraryId)
        val encodedPath = encode(filePath)
        return "$normalizedBaseUrl/api/proxy/$encodedDeviceId/libraries/$encodedLibraryId/content?path=$encodedPath"
    }

    /**
     * width and quality are passed through unchecked. With the defaults and filePath "a b.jpg",
     * the query ends in path=a+b.jpg&width=320&quality=70.
     */
    fun buildThumbnailUrl(
        baseUrl: String,
        apiKey: String,
        libraryId: String,
        filePath: String,
        width: Int = 320,
        quality: Int = 70
    ): String {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl).trimEnd('/')
        val encodedPath = encode(filePath)
        return "$normalizedBaseUrl/api/libraries/$libraryId/thumbnail?path=$encodedPath&width=$width&quality=$quality"
    }

    fun buildRelayThumbnailUrl(relayUrl: String, accessToken: String, deviceId: String, libraryId: String, filePath: String, width: Int = 320, quality: Int = 70): String {
        requireSecureRelayUrl(relayUrl)
        val normalizedBaseUrl = normalizeRelayUrl(relayUrl).trimEnd('/')
        val encodedDeviceId = encode(deviceId)
        val encodedLibraryId = encode(libraryId)
        val encodedPath = encode(filePath)
        return "$normalizedBaseUrl/api/proxy/$encodedDeviceId/libraries/$encodedLibraryId/thumbnail?path=$encodedPath&width=$width&quality=$quality"
    }

    /**
     * Mirrors createConnection plus addClientHeaders for loaders that take headers as a map.
     * clientId is read once into a local, so the check and the value sent cannot disagree if
     * configureClientIdentity runs meanwhile.
     */
    fun localMediaHeaders(apiKey: String): Map<String, String> = buildMap {
        put("X-Api-Key", apiKey)
        val id = clientId
        if (id.isNotBlank()) {
            put("X-GalvaVo-Client-Id", id)
            put("X-GalvaVo-Client-Name", clientName)
            put("X-GalvaVo-Client-Platform", "Android")
        }
    }

    /**
     * Sends no client identity headers, matching createBearerConnection.
     */
    fun relayMediaHeaders(accessToken: String): Map<String, String> =
        mapOf("Authorization" to "Bearer $accessToken")

    internal fun parseStorageCleanupResult(json: JSONObject): StorageCleanupResult =
        StorageCleanupResult(json.optInt("deletedCount", 0), json.optLong("freedBytes", 0L))

    /**
     * JSONObject throws JSONException if body is not a JSON object. Server totals win, and counts
     * made from the arrays are only fallbacks. For files [{"file":"a.jpg","savedAs":"a
     * (1).jpg","bytes":10},{"file":"b.jpg","overwritten":true,"bytes":5}] and one skipped entry
     * with no totals, the result is 2 uploaded, 1 renamed, 1 overwritten, 1 skipped and 15 bytes.
     */
    internal fun parseUploadResult(body: String): UploadResult {
        val json = JSONObject(body)
        val files = json.optJSONArray("files") ?: JSONArray()
        val skippedFiles = json.optJSONArray("skippedFiles") ?: JSONArray()
        var renamedCount = 0
        var overwrittenCount = 0
        var fileBytes = 0L
        for (index in 0 until files.length()) {
            // A non-object entry is skipped here but still counts in files.length(), which is the
            // fallback for the uploaded count.
            val item = files.optJSONObject(index) ?: continue
            val originalName = item.optString("file").ifBlank { item.optString("name") }
            // When savedAs is missing it equals the original name, so a missing field never counts
            // as a rename.
            val savedAs = item.optString("savedAs").ifBlank { originalName }
            val overwritten = item.optBoolean("overwritten", false)
            fileBytes += item.optLong("bytes", 0L)
            // Overwrite is checked first, so one file is never counted as both overwritten and
            // renamed.
            if (overwritten) {
                overwrittenCount++
            } else if (originalName.isNotBlank() && savedAs.isNotBlank() && savedAs != originalName) {
                // The server stored the upload under a different name to avoid a clash
                renamedCount++
            }
        }
        return UploadResult(
            json.optInt("uploaded", files.length()),
            renamedCount,
            overwrittenCount,
            json.optInt("skipped", skippedFiles.length()),
            json.optLong("uploadedBytes", fileBytes)
        )
    }

    /**
     * Defaults to a GET with no payload and an empty sessionToken; the request function decides
     * how auth, bearerAuth and the session token go on the wire.
     */
    suspend fun vaultRequestObject(
        baseUrl: String,
        path: String,
        auth: String,
        bearerAuth: Boolean,
        method: String = "GET",
        payload: JSONObject? = null,
        sessionToken: String = ""
    ): JSONObject = withContext(Dispatchers.IO) {
        vaultRequestObjectRequest(bearerAuth, baseUrl, path, auth, method, sessionToken, payload)
    }

    /**
     * The vault wrappers from here on each do only a dispatcher switch and pass their arguments on
     * in the order the request function takes them.
     */
    suspend fun fetchVaultItems(
        baseUrl: String,
        path: String,
        auth: String,
        bearerAuth: Boolean,
        sessionToken: String
    ): List<VaultItemSummary> = withContext(Dispatchers.IO) {
        fetchVaultItemsRequest(bearerAuth, baseUrl, path, auth, sessionToken)
    }

    suspend fun uploadVaultFile(
        context: Context,
        baseUrl: String,
        path: String,
        auth: String,
        bearerAuth: Boolean,
        sessionToken: String,
        uri: Uri
    ): VaultItemSummary = withContext(Dispatchers.IO) {
        uploadVaultFileRequest(bearerAuth, baseUrl, path, auth, context, uri, sessionToken)
    }

    suspend fun downloadVaultItem(
        context: Context,
        baseUrl: String,
        path: String,
        auth: String,
        bearerAuth: Boolean,
        sessionToken: String,
        destination: Uri
    ): Long = withContext(Dispatchers.IO) {
        downloadVaultItemRequest(bearerAuth, baseUrl, path, auth, sessionToken, context, destination)
    }

    suspend fun downloadVaultItemToFile(
        baseUrl: String,
        path: String,
        auth: String,
        bearerAuth: Boolean,
        sessionToken: String,
        destination: File
    ): Long = withContext(Dispatchers.IO) {
        downloadVaultItemToFileRequest(bearerAuth, baseUrl, path, auth, sessionToken, destination)
    }

    suspend fun deleteVaultItem(
        baseUrl: String,
        path: String,
        auth: String,
        bearerAuth: Boolean,
        sessionToken: String
    ) {
        withContext(Dispatchers.IO) { deleteVaultItemRequest(bearerAuth, baseUrl, path, auth, sessionToken) }
    }

    /**
     * id and name are required and throw JSONException when missing; a blank contentType becomes
     * application/octet-stream and a missing size becomes 0.
     */
    internal fun parseVaultItem(item: JSONObject): VaultItemSummary =
        VaultItemSummary(
            item.getString("id"),
            item.getString("name"),
            item.optString("contentType").ifBlank { "application/octet-stream" },
            item.optLong("size", 0L),
            item.optString("addedAtUtc").ifBlank { "" }
        )

    /**
     * These helpers keep only the blocking request on IO. The public fetchers map the returned
     * JSON after withContext has returned to the caller's context.
     */
    private suspend fun requestJsonArray(baseUrl: String, requestPath: String, apiKey: String): JSONArray =
        withContext(Dispatchers.IO) { requestJsonArrayRequest(baseUrl, requestPath, apiKey) }

    private suspend fun requestJsonObject(baseUrl: String, requestPath: String, apiKey: String): JSONObject =
        withContext(Dispatchers.IO) { requestJsonObjectRequest(baseUrl, requestPath, apiKey) }

    private suspend fun requestJsonArrayWithBearer(baseUrl: String, requestPath: String, accessToken: String): JSONArray =
        withContext(Dispatchers.IO) { requestJsonArrayWithBearerRequest(baseUrl, requestPath, accessToken) }

    private suspend fun requestJsonObjectWithBearer(baseUrl: String, requestPath: String, accessToken: String): JSONObject =
        withContext(Dispatchers.IO) { requestJsonObjectWithBearerRequest(baseUrl, requestPath, accessToken) }

    internal fun createConnection(baseUrl: String, requestPath: String, apiKey: String, method: String): HttpURLConnection {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl).trimEnd('/')
        val connection = URL("$normalizedBaseUrl$requestPath").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 120_000
        connection.setRequestProperty("X-Api-Key", apiKey)
        addClientHeaders(connection)
        return connection
    }

    /**
     * The three headers are set together or not at all, keyed on a single read of clientId.
     */
    internal fun addClientHeaders(connection: HttpURLConnection) {
        val id = clientId
        if (id.isBlank()) return
        connection.setRequestProperty("X-GalvaVo-Client-Id", id)
        connection.setRequestProperty("X-GalvaVo-Client-Name", clientName)
        connection.setRequestProperty("X-GalvaVo-Client-Platform", "Android")
    }

    internal fun createRelayConnection(baseUrl: String, requestPath: String, method: String): HttpURLConnection {
        requireSecureRelayUrl(baseUrl)
        val normalizedBaseUrl = normalizeRelayUrl(baseUrl).trimEnd('/')
        val connection = URL("$normalizedBaseUrl$requestPath").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 120_000
        return connection
    }

    internal fun createBearerConnection(baseUrl: String, requestPath: String, accessToken: String, method: String): HttpURLConnection {
        val connection = createRelayConnection(baseUrl, requestPath, method)
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        return connection
    }

    /**
     * Error statuses read errorStream, which can be null when the reply has no body, and that
     * gives an empty string. The stream is closed by use, and the reader decodes with the platform
     * default charset.
     */
    internal fun readBody(connection: HttpURLConnection, statusCode: Int): String {
        val stream = if (statusCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        return stream?.use { input -> BufferedReader(InputStreamReader(input)).readText() }.orEmpty()
    }

    /**
     * Declared Nothing so callers can use it where a value is expected. The Retry-After value goes
     * into the thrown exception together with the status and body.
     */
    internal fun throwLocalHttpException(
        actionLabel: String,
        requestPath: String,
        connection: HttpURLConnection,
        statusCode: Int,
        responseBody: String
    ): Nothing {
        throw localHttpException(actionLabel, requestPath, statusCode, responseBody, connection.retryAfterSeconds())
    }

    /**
     * Only a positive whole number of seconds counts: "120" gives 120, while "0" or the HTTP-date
     * form give null.
     */
    private fun HttpURLConnection.retryAfterSeconds(): Int? =
        getHeaderField("Retry-After")?.trim()?.toIntOrNull()?.takeIf { it > 0 }

    /**
     * writeBytes keeps only the low byte of each char, so it carries only the boundary and the
     * CRLFs. The header line and value go through toByteArray, which is UTF-8, so non-ASCII names
     * and values keep their bytes.
     */
    internal fun writeFormField(output: DataOutputStream, boundary: String, name: String, value: String) {
        output.writeBytes("--$boundary\r\n")
        output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
        output.write(value.toByteArray())
        output.writeBytes("\r\n")
    }

    /**
     * The file is streamed with copyTo rather than loaded into memory. A null stream from the
     * resolver raises IllegalStateException via error(). No closing delimiter is written here, so
     * a complete body still needs --boundary-- after the last part.
     */
    internal fun writeFileField(
        contentResolver: ContentResolver,
        output: DataOutputStream,
        boundary: String,
        fieldName: String,
        fileName: String,
        contentType: String,
        uri: Uri
    ) {
        output.writeBytes("--$boundary\r\n")
        output.write(
            "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"\r\n".toByteArray()
        )
        output.writeBytes("Content-Type: $contentType\r\n\r\n")

        contentResolver.openInputStream(uri)?.use { input ->
            input.copyTo(output)
        } ?: error("Secilen dosya okunamadi: $fileName")

        output.writeBytes("\r\n")
    }

    /**
     * Prefers the provider's DISPLAY_NAME; if the query returns no cursor, lacks that column or
     * has no rows, it falls back to the Uri's last path segment and then to "upload.bin".
     */
    internal fun resolveFileName(contentResolver: ContentResolver, uri: Uri): String {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (displayNameIndex >= 0 && cursor.moveToFirst()) {
                return cursor.getString(displayNameIndex)
            }
        }

        return uri.lastPathSegment ?: "upload.bin"
    }

    /**
     * Takes the text after the last dot, lowercased, so "Photo.JPG" looks up "jpg". A name with no
     * dot looks up an empty extension and falls back to application/octet-stream.
     */
    internal fun guessMimeType(fileName: String): String {
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    /**
     * This is HTML form encoding, not path encoding: a space becomes "+" and "/" becomes "%2F", so
     * it suits query values and single path segments.
     */
    internal fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    // On an emulator, local host addresses are rewritten to 10.0.2.2, which reaches the host machine
    internal fun normalizeBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim().removeSuffix("/")
        if (trimmed.isBlank()) {
            return if (shouldUseEmulatorBridge()) "http://10.0.2.2:5055" else "http://127.0.0.1:5055"
        }

        return runCatching {
            val uri = URI(trimmed)
            val host = uri.host?.lowercase()
            if (!shouldUseEmulatorBridge() || (host != "localhost" && host != "127.0.0.1")) {
                trimmed
            } else {
                URI(
                    uri.scheme ?: "http",
                    uri.userInfo,
                    "10.0.2.2",
                    uri.port,
                    uri.path,
                    uri.query,
                    uri.fragment
                ).toString()
            }
        }.getOrDefault(trimmed)
    }

    /**
     * Same rewrite as normalizeBaseUrl, but a blank input goes through defaultRelayUrlForDevice,
     * which picks the same two addresses.
     */
    internal fun normalizeRelayUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim().removeSuffix("/")
        if (trimmed.isBlank()) {
            return defaultRelayUrlForDevice()
        }

        return runCatching {
            val uri = URI(trimmed)
            val host = uri.host?.lowercase()
            if (!shouldUseEmulatorBridge() || (host != "localhost" && host != "127.0.0.1")) {
                trimmed
            } else {
                URI(
                    uri.scheme ?: "http",
                    uri.userInfo,
                    "10.0.2.2",
                    uri.port,
                    uri.path,
                    uri.query,
                    uri.fragment
                ).toString()
            }
        }.getOrDefault(trimmed)
    }

    // The relay is reached over the internet, so it must use https. Plain http is accepted only for a
    // relay on this machine (a loopback host, or 10.0.2.2, the emulator's way to reach it).
    // A blank URL passes: normalizeRelayUrl turns it into the default below.
    internal fun requireSecureRelayUrl(relayUrl: String) {
        val trimmed = relayUrl.trim()
        if (trimmed.isBlank()) return
        val uri = runCatching { URI(trimmed) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        val host = uri?.host?.lowercase()
        require(scheme == "https" || (scheme == "http" && host in setOf("localhost", "127.0.0.1", "10.0.2.2"))) {
            "Relay adresi https:// ile baslamali."
        }
    }

    /**
     * Both results use http on a host that requireSecureRelayUrl accepts, so the default never
     * fails the https rule.
     */
    internal fun defaultRelayUrlForDevice(): String =
        if (shouldUseEmulatorBridge()) "http://10.0.2.2:5055" else "http://127.0.0.1:5055"

    /**
     * A null array gives an empty list, and blank entries are dropped, so callers never see empty
     * extension strings.
     */
    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else List(length()) { index -> optString(index) }.filter { it.isNotBlank() }

    /**
     * Read from Build on every call rather than cached; any one of the four matches is enough to
     * treat the device as an emulator.
     */
    private fun shouldUseEmulatorBridge(): Boolean {
        return Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MODEL.contains("sdk_gphone", ignoreCase = true) ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)
    }
}
