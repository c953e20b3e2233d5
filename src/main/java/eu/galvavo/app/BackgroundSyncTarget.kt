package eu.galvavo.app

import android.content.Context
import android.net.Uri

/**
 * The PC as the saved settings reach it outside the UI, for the background workers: the local
 * server with its API key, or the relay after a fresh login. Over the relay the saved device is
 * used, or the first device with a live tunnel when none is saved.
 */
internal class BackgroundSyncTarget private constructor(
    private val context: Context,
    private val baseUrl: String,
    private val apiKey: String,
    private val relayUrl: String,
    private val accessToken: String,
    private val deviceId: String,
    val folderPath: String,
) {
    val useRelay: Boolean get() = accessToken.isNotBlank()

    val modeLabel: String get() = if (useRelay) "Relay" else "Yerel"

    suspend fun listFiles(libraryId: String, folder: String): List<RemoteFileItem> =
        if (useRelay) {
            GalvaVoRepository.fetchFilesViaRelay(relayUrl, accessToken, deviceId, libraryId, folder)
        } else {
            GalvaVoRepository.fetchFiles(baseUrl, apiKey, libraryId, folder)
        }

    suspend fun upload(libraryId: String, folder: String, uris: List<Uri>, overwrite: Boolean): UploadResult =
        if (useRelay) {
            GalvaVoRepository.uploadFilesViaRelay(context, relayUrl, accessToken, deviceId, libraryId, folder, uris, overwrite)
        } else {
            GalvaVoRepository.uploadFiles(context, baseUrl, apiKey, libraryId, folder, uris, overwrite)
        }

    suspend fun delete(libraryId: String, relativePaths: List<String>): Int =
        if (useRelay) {
            GalvaVoRepository.deleteFilesViaRelay(relayUrl, accessToken, deviceId, libraryId, relativePaths)
        } else {
            GalvaVoRepository.deleteFiles(baseUrl, apiKey, libraryId, relativePaths)
        }

    companion object {
        suspend fun open(context: Context): BackgroundSyncTarget {
            GalvaVoRepository.configureClientIdentity(context)
            val connection = loadConnectionSettings(context)
            val relay = loadRelayUiSettings(context)
            val folder = connection.folderPath.trim().trim('/')
            if (!relay.enabled) {
                check(connection.isConfigured) { "PC baglantisi ayarlanmadi. Once sunucu adresi ve API anahtarini kaydet." }
                return BackgroundSyncTarget(context, connection.baseUrl, connection.apiKey, "", "", "", folder)
            }
            val token = GalvaVoRepository.relayLogin(relay.relayUrl, relay.username, relay.password)
            val devices = GalvaVoRepository.fetchRelayDevices(relay.relayUrl, token)
            val device = if (relay.deviceId.isNotBlank()) {
                devices.firstOrNull { it.deviceId.equals(relay.deviceId, ignoreCase = true) && it.tunnelConnected }
            } else {
                devices.firstOrNull { it.tunnelConnected }
            } ?: throw RelayHttpException(503, "/api/devices", "", "PC relay tuneli su an hazir degil.")
            return BackgroundSyncTarget(context, "", "", relay.relayUrl, token, device.deviceId, folder)
        }
    }
}
