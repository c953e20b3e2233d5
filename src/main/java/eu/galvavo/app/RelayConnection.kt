/*
 * Handles the relay account on the phone: checks fields, logs in, claims a device, lists and
 * removes devices, and forgets settings. The access token is cached in relayAccessToken.
 * ensureRelayAccessToken logs in only when it is blank, so clearing it forces a new login. The
 * suspend helpers show the relay retry assist on failure and rethrow, which lets the launching
 * functions set the message and reset busy. loadRelayDevicesInternal is the common path for the
 * refresh button, for reloading after a removal, and for runRelayUiAction.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Checks the relay fields before any request. Returns the message to show, or null when they are
 * fit to send. requirePassword is for a new account, which needs a long pass phrase.
 */
internal fun relayCredentialValidationMessage(
    relayUrl: String,
    username: String,
    password: String,
    requirePassword: Boolean,
): String? {
    // An address rejected by requireSecureRelayUrl returns that exception's own message. The URL
    // is checked first, then the username, then the password.
    runCatching { GalvaVoRepository.requireSecureRelayUrl(relayUrl) }.exceptionOrNull()?.let { error ->
        return error.message ?: "Relay adresi geçersiz."
    }
    if (username.isBlank()) return "Relay kullanıcı adını gir."
    // With requirePassword false, a blank password passes here.
    if (requirePassword && password.isBlank()) return "Relay şifresini gir."
    // The length counts characters as Kotlin counts them, so a 14-character pass phrase is refused
    // and a 15-character one passes.
    if (requirePassword && password.length < 15) return "Yeni relay hesabı için en az 15 karakterlik bir parola cümlesi kullan."
    return null
}

/** Logs in to the relay when no access token is held and keeps the token. */
internal suspend fun ensureRelayAccessToken(
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
): String {
    // A held token is returned without any check that it is still valid. runRelayUiAction clears
    // it after a 401 so that the next call logs in again.
    if (relayAccessToken.value.isBlank()) {
        relayAccessToken.value = GalvaVoRepository.relayLogin(
            relayUrl = relayUrl.readRelayUrl(),
            username = relayUsername.readRelayUsername(),
            password = relayPassword.readRelayPassword(),
        )
    }
    return relayAccessToken.value
}

/**
 * Claims the selected PC for this relay account (POST /api/devices/{id}/claim) when a device id is
 * set. A failure shows the relay retry assist and is rethrown.
 */
internal suspend fun claimSelectedRelayDeviceIfNeeded(
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
) {
    val deviceId = selectedRelayDeviceId.value.trim()
    // With no device chosen, this returns without logging in or sending any request.
    if (deviceId.isBlank()) return
    runCatching {
        val accessToken = ensureRelayAccessToken(relayUrl, relayUsername, relayPassword, relayAccessToken)
        message.value = "$deviceId relay hesabına bağlanıyor..."
        GalvaVoRepository.claimRelayDevice(relayUrl.readRelayUrl(), accessToken, deviceId)
    }.onFailure { error ->
        showRelayRetryFailureAssist(scope, connectionAssistVersion, connectionAssistState, error)
        throw error
    }
}

/**
 * Loads the relay account's devices into relayDevices. With no device chosen yet, a connected one
 * (else the first) is chosen; the relay settings are then saved. A failure shows the relay retry
 * assist and is rethrown.
 */
internal suspend fun loadRelayDevicesInternal(
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
) {
    runCatching {
        val accessToken = ensureRelayAccessToken(relayUrl, relayUsername, relayPassword, relayAccessToken)
        val devices = GalvaVoRepository.fetchRelayDevices(relayUrl.readRelayUrl(), accessToken)
        relayDevices.value = devices
        // An existing choice is kept. With no choice, a device whose tunnel is connected wins over
        // the first in the list. An empty list leaves the choice blank.
        if (selectedRelayDeviceId.value.isBlank()) {
            (devices.firstOrNull { it.tunnelConnected } ?: devices.firstOrNull())?.let { selectedRelayDeviceId.value = it.deviceId }
        }
        // The settings are saved on every successful load, whether or not the selection changed.
        persistRelaySettings(context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId)
    }.onSuccess {
        // Clearing also bumps connectionAssistVersion, so a pending hide timer from an earlier
        // failure does nothing.
        clearConnectionAssistState(connectionAssistVersion, connectionAssistState)
    }.onFailure { error ->
        showRelayRetryFailureAssist(scope, connectionAssistVersion, connectionAssistState, error)
        throw error
    }
}

/** "Cihazları yenile": reloads the relay device list. */
internal fun loadRelayDevices(
    scope: CoroutineScope,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
) {
    scope.launch {
        busy.value = true
        message.value = "Relay cihazları yükleniyor..."
        runCatching {
            loadRelayDevicesInternal(context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, scope, connectionAssistVersion, connectionAssistState, message, relayDevices)
        }.onSuccess {
            // For example, three devices give "3 cihaz bulundu.". On failure, the internal call
            // has already shown the assist, so only the message is set here.
            message.value = if (relayDevices.value.isEmpty()) "Relay hesabında cihaz yok." else "${relayDevices.value.size} cihaz bulundu."
        }.onFailure { error ->
            message.value = error.message ?: "Relay cihazları yüklenemedi."
        }
        // busy is reset on both paths, since runCatching keeps the failure from ending the
        // coroutine first.
        busy.value = false
    }
}

/** Removes one device from the relay account, then reloads the list. */
internal fun CoroutineScope.removeRelayDevice(
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    selectedRelayDeviceId: MutableState<String>,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    device: RelayDeviceSummary,
) {
    // The receiver scope both runs the removal and owns the assist's hide timers, passed as
    // this@removeRelayDevice.
    launch {
        busy.value = true
        message.value = "${device.deviceName} relay hesabından kaldırılıyor..."
        runCatching {
            removeRelayDeviceFromRelay(relayUrl, relayUsername.readRelayUsername(), relayPassword.readRelayPassword(), relayAccessToken, device)
            // The ids are compared trimmed and without regard to case. Dropping a removed device's
            // selection lets the reload pick a connected device or the first one.
            if (selectedRelayDeviceId.value.trim().equals(device.deviceId, ignoreCase = true)) selectedRelayDeviceId.value = ""
            loadRelayDevicesInternal(context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, this@removeRelayDevice, connectionAssistVersion, connectionAssistState, message, relayDevices)
        }.onSuccess {
            message.value = "${device.deviceName} relay hesabından kaldırıldı."
        }.onFailure { error ->
            showRelayRetryFailureAssist(this@removeRelayDevice, connectionAssistVersion, connectionAssistState, error)
            message.value = error.message ?: "Relay cihazı kaldırılamadı."
        }
        busy.value = false
    }
}

/** "Bilgileri temizle": forgets the relay URL, account, device and token on this phone only. */
internal fun forgetRelaySettings(
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    message: MutableState<String>,
) {
    // Only the phone's copies are cleared, and useRelay keeps its value.
    relayUrl.value = ""
    relayUsername.value = ""
    relayPassword.value = ""
    selectedRelayDeviceId.value = ""
    relayAccessToken.value = ""
    relayDevices.value = emptyList()
    // The emptied holders are saved, so the cleared fields stay empty after a restart.
    persistRelaySettings(context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId)
    message.value = "Uzak bağlantı bilgileri bu telefondan temizlendi."
}
