package eu.galvavo.app

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * The id this install sends as X-GalvaVo-Client-Id. It is made once and kept in
 * "galvavo_preferences", so the PC sees the same phone across restarts.
 */
internal fun loadClientId(context: Context): String {
    val preferences = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)
    preferences.getString("client_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
    val clientId = UUID.randomUUID().toString()
    preferences.edit().putString("client_id", clientId).apply()
    return clientId
}

/**
 * A readable name for this phone, e.g. "Google Pixel 8"; the model alone when it already names the
 * maker.
 */
internal fun androidDeviceName(): String {
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    val name = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model".trim()
    return name.replaceFirstChar { it.uppercase() }.ifBlank { "GalvaVo Android" }
}
