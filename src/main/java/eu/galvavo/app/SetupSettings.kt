package eu.galvavo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Connection, relay and setup settings, kept in "galvavo_preferences" so that they survive a
// restart and the background workers can read them.
internal fun galvaVoPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)

internal fun loadConnectionSettings(context: Context): ConnectionSettings {
    val prefs = galvaVoPreferences(context)
    return ConnectionSettings(
        baseUrl = prefs.getString("base_url", "").orEmpty(),
        apiKey = prefs.getString("api_key", "").orEmpty(),
        folderPath = prefs.getString("folder_path", "").orEmpty(),
    )
}

internal fun saveConnectionSettings(context: Context, settings: ConnectionSettings) {
    galvaVoPreferences(context).edit()
        .putString("base_url", settings.baseUrl)
        .putString("api_key", settings.apiKey)
        .putString("folder_path", settings.folderPath)
        .apply()
}

internal fun loadRelayUiSettings(context: Context): RelayUiSettings {
    val prefs = galvaVoPreferences(context)
    return RelayUiSettings(
        enabled = prefs.getBoolean("use_relay", false),
        relayUrl = prefs.getString("relay_url", "").orEmpty(),
        username = prefs.getString("relay_username", "").orEmpty(),
        password = prefs.getString("relay_password", "").orEmpty(),
        deviceId = prefs.getString("relay_device_id", "").orEmpty(),
    )
}

internal fun saveRelayUiSettings(context: Context, settings: RelayUiSettings) {
    galvaVoPreferences(context).edit()
        .putBoolean("use_relay", settings.enabled)
        .putString("relay_url", settings.relayUrl)
        .putString("relay_username", settings.username)
        .putString("relay_password", settings.password)
        .putString("relay_device_id", settings.deviceId)
        .apply()
}

internal fun saveUseRelay(context: Context, enabled: Boolean) {
    galvaVoPreferences(context).edit().putBoolean("use_relay", enabled).apply()
}

internal fun loadSetupWizardCompleted(context: Context): Boolean =
    galvaVoPreferences(context).getBoolean("setup_wizard_completed", false)

internal fun loadSetupMode(context: Context): SetupMode =
    SetupMode.entries.firstOrNull { it.name == galvaVoPreferences(context).getString("setup_mode", null) }
        ?: if (loadRelayUiSettings(context).enabled) SetupMode.Relay else SetupMode.Local

internal fun saveSetupMode(context: Context, mode: SetupMode) {
    galvaVoPreferences(context).edit().putString("setup_mode", mode.name).apply()
}

/** Saves the connection fields as they stand in the UI. */
internal fun persistConnection(
    context: Context,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    folderPath: MutableState<String>,
) {
    saveConnectionSettings(context, ConnectionSettings(baseUrl.value.trim(), apiKey.value.trim(), folderPath.value.trim()))
}

/** Saves the relay fields and the local/relay switch as they stand in the UI. */
internal fun persistRelaySettings(
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
) {
    saveRelayUiSettings(
        context,
        RelayUiSettings(useRelay.value, relayUrl.readRelayUrl(), relayUsername.readRelayUsername(), relayPassword.readRelayPassword(), selectedRelayDeviceId.value.trim()),
    )
}
