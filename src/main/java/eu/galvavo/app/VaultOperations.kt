/*
 * Runs the vault actions (setup, unlock, recovery, password change, lock, refresh, preview,
 * delete) against the PC, either directly or through the relay. Each entry point wraps its state
 * holders in a VaultLink. launch runs the work in the given scope, sets busy around it and puts
 * the result text or error into message. request picks the base URL, credential, bearer flag and
 * path builder for the current mode. openSession stores the returned session token, and refresh
 * reloads status and items. vaultSession is shared: openSession writes it, requests send it and
 * lockVault clears it, so session-opening actions refresh only after the token is stored.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vault paths: "/api/vault/<suffix>" on the PC, "/api/proxy/<device>/vault/<suffix>" through the
 * relay. The resolved relay device wins over the selected one.
 */
internal fun vaultPath(
    selectedDeviceId: MutableState<String>,
    useRelay: MutableState<Boolean>,
    suffix: String,
    resolvedDeviceId: String? = null,
): String =
    if (useRelay.value) {
        "/api/proxy/${GalvaVoRepository.encode(resolvedDeviceId ?: selectedDeviceId.value.trim())}/vault/$suffix"
    } else {
        "/api/vault/$suffix"
    }

@JvmName("vaultPathOf")
internal fun MutableState<Boolean>.vaultPath(
    selectedDeviceId: MutableState<String>,
    suffix: String,
    resolvedDeviceId: String? = null,
): String = vaultPath(selectedDeviceId, this, suffix, resolvedDeviceId)

/**
 * Returns the token as stored, without trimming; after lockVault it is blank.
 */
internal fun MutableState<String>.readVaultSession(): String = value

/**
 * Missing fields fall back to org.json defaults: an absent configured reads false, an absent
 * locked is taken as true, and an absent recoveryQuestions becomes an empty list. So
 * {"configured":true} parses as configured and locked with no questions, and refresh then lists no
 * items.
 */
internal fun parseVaultStatus(json: JSONObject): VaultStatusSummary {
    val questions = json.optJSONArray("recoveryQuestions") ?: JSONArray()
    return VaultStatusSummary(
        json.optBoolean("configured"),
        json.optBoolean("locked", true),
        List(questions.length()) { questions.getString(it) },
    )
}

/** Preview copies live here, in the app's private cache; closing the preview or locking wipes them. */
internal fun vaultPreviewDirectory(context: Context): File = File(context.cacheDir, "vault-preview")

/**
 * deleteRecursively removes the vault-preview directory itself, not just its files. Its Boolean
 * result is not looked at, so this call never reports a failure.
 */
internal fun clearVaultPreviewFiles(context: Context) {
    vaultPreviewDirectory(context).deleteRecursively()
}

/** The holders a vault request needs to reach the PC, locally or through the relay. */
private class VaultLink(
    val context: Context,
    val scope: CoroutineScope,
    val useRelay: MutableState<Boolean>,
    val baseUrl: MutableState<String>,
    val apiKey: MutableState<String>,
    val relayUrl: MutableState<String>,
    val relayUsername: MutableState<String>,
    val relayPassword: MutableState<String>,
    val selectedRelayDeviceId: MutableState<String>,
    val relayAccessToken: MutableState<String>,
    val connectionAssistVersion: MutableState<Int>,
    val connectionAssistState: MutableState<SetupCheckState>,
    val message: MutableState<String>,
    val relayDevices: MutableState<List<RelayDeviceSummary>>,
) {
    /**
     * Hands the whole set of relay holders to runRelayUiAction. The action receives the relay
     * token and a RelayDeviceResolution, and whatever it returns or throws reaches the caller.
     */
    suspend fun <T> relay(actionLabel: String, action: suspend (String, RelayDeviceResolution) -> T): T =
        runRelayUiAction(
            context = context,
            useRelay = useRelay,
            relayUrl = relayUrl,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            selectedRelayDeviceId = selectedRelayDeviceId,
            relayAccessToken = relayAccessToken,
            scope = scope,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            message = message,
            relayDevices = relayDevices,
            actionLabel = actionLabel,
            action = action,
        )

    /** Runs [block] with the base URL, credential, bearer flag and path builder of the current mode. */
    suspend fun <T> request(
        actionLabel: String,
        block: suspend (baseUrl: String, auth: String, bearerAuth: Boolean, path: (String) -> String) -> T,
    ): T =
        if (useRelay.value) {
            // In relay mode the block gets the relay URL and token with bearer=true. Paths are
            // built with resolution.deviceId, so the device the relay resolved takes precedence
            // over the selected one.
            relay(actionLabel) { token, resolution ->
                block(relayUrl.readRelayUrl(), token, true) { vaultPath(selectedRelayDeviceId, useRelay, it, resolution.deviceId) }
            }
        } else {
            // In local mode the block gets the PC base URL and API key with bearer=false.
            // vaultPath ignores the device id here because useRelay is false, giving
            // "/api/vault/<suffix>".
            block(baseUrl.value, apiKey.value, false) { vaultPath(selectedRelayDeviceId, useRelay, it) }
        }

    /** POSTs [payload] and keeps the session token the PC answers with. */
    suspend fun openSession(suffix: String, payload: JSONObject, vaultSession: MutableState<String>, actionLabel: String) {
        // The current session token is sent along as well; for setup or unlock it may still be
        // blank.
        val response = request(actionLabel) { url, auth, bearer, path ->
            GalvaVoRepository.vaultRequestObject(url, path(suffix), auth, bearer, "POST", payload, vaultSession.value)
        }
        // getString throws when the answer has no sessionToken. The old token is then kept, and
        // the exception reaches launch, which shows its message.
        vaultSession.value = response.getString("sessionToken")
    }

    suspend fun refresh(
        vaultSession: MutableState<String>,
        vaultStatus: MutableState<VaultStatusSummary?>,
        vaultItems: MutableState<List<VaultItemSummary>>,
    ) {
        // Both requests run inside a single request call, so in relay mode they share one relay
        // action, one token and one resolved device.
        val (status, items) = request("Vault yenileniyor") { url, auth, bearer, path ->
            val status = parseVaultStatus(
                GalvaVoRepository.vaultRequestObject(url, path("status"), auth, bearer, sessionToken = vaultSession.value)
            )
            // Items are only listed for an open vault; a locked one answers 401.
            status to if (status.configured && !status.locked) {
                GalvaVoRepository.fetchVaultItems(url, path("items"), auth, bearer, vaultSession.value)
            } else {
                emptyList()
            }
        }
        // Both holders are written only after both calls have succeeded. On any failure, the
        // previous status and item list stay as they were.
        vaultStatus.value = status
        vaultItems.value = items
    }

    /** Runs [task] in scope; its text (when not null) or the error's message ends up in [message]. */
    fun launch(busy: MutableState<Boolean>?, failureText: String, task: suspend () -> String?) {
        // This is fire-and-forget: the caller returns at once, and the outcome shows only through
        // busy and message.
        scope.launch {
            // busy is null for lockVault, so locking never marks the UI as busy.
            busy?.value = true
            // A task that returns null (refresh, preview) leaves message as it was. A failure
            // without its own message falls back to failureText.
            runCatching { task() }
                .onSuccess { text -> if (text != null) message.value = text }
                // A relay failure has shown its assist in runRelayUiAction already.
                .onFailure { error -> message.value = error.message ?: failureText }
            // busy is reset after success and failure alike, because runCatching catches whatever
            // the task throws.
            busy?.value = false
        }
    }
}

/**
 * This is the suspend form of refreshVault. It runs in the caller's coroutine with no busy flag
 * and no launch, so exceptions from the status or item requests propagate to the caller instead of
 * going into message.
 */
internal suspend fun refreshVaultInternal(
    vaultSession: MutableState<String>,
    useRelay: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    apiKey: MutableState<String>,
    relayUrl: MutableState<String>,
    context: Context,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    vaultStatus: MutableState<VaultStatusSummary?>,
    vaultItems: MutableState<List<VaultItemSummary>>,
) {
    VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
        .refresh(vaultSession, vaultStatus, vaultItems)
}

internal fun refreshVault(scope: CoroutineScope, busy: MutableState<Boolean>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, vaultStatus: MutableState<VaultStatusSummary?>, vaultItems: MutableState<List<VaultItemSummary>>) {
    // A fresh VaultLink is built per call. It holds the shared MutableState objects themselves, so
    // every request reads their values as they are at that moment.
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    // The task returns null, so on success message keeps its previous text and only status and
    // items change.
    link.launch(busy, "Vault durumu alinamadi.") {
        link.refresh(vaultSession, vaultStatus, vaultItems)
        null
    }
}

internal fun setupVault(scope: CoroutineScope, busy: MutableState<Boolean>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, vaultStatus: MutableState<VaultStatusSummary?>, vaultItems: MutableState<List<VaultItemSummary>>, passphrase: String, recovery: List<Pair<String, String>>) {
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    link.launch(busy, "Vault kurulamadi.") {
        // Each recovery pair becomes one object in list order: [("q1","a1")] gives
        // [{"question":"q1","answer":"a1"}].
        val pairs = JSONArray()
        recovery.forEach { (question, answer) -> pairs.put(JSONObject().put("question", question).put("answer", answer)) }
        // Setup posts the passphrase and the recovery array to "setup" and stores the session
        // token from the answer. The refresh that follows then fetches items with that new token.
        // If setup throws, both the refresh and the success text are skipped.
        link.openSession("setup", JSONObject().put("passphrase", passphrase).put("recovery", pairs), vaultSession, "Vault kuruluyor")
        link.refresh(vaultSession, vaultStatus, vaultItems)
        "Vault kuruldu."
    }
}

internal fun unlockVault(scope: CoroutineScope, busy: MutableState<Boolean>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, vaultStatus: MutableState<VaultStatusSummary?>, vaultItems: MutableState<List<VaultItemSummary>>, passphrase: String) {
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    link.launch(busy, "Vault acilamadi.") {
        // Unlock follows the same order: the token is stored first, then refresh runs and finds an
        // unlocked vault whose items it lists.
        link.openSession("unlock", JSONObject().put("passphrase", passphrase), vaultSession, "Vault aciliyor")
        link.refresh(vaultSession, vaultStatus, vaultItems)
        "Vault acildi."
    }
}

internal fun recoverVault(scope: CoroutineScope, busy: MutableState<Boolean>, vaultStatus: MutableState<VaultStatusSummary?>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, vaultItems: MutableState<List<VaultItemSummary>>, answers: List<String>) {
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    link.launch(busy, "Vault kurtarilamadi.") {
        // The answers go as a plain JSON string array in list order. Success opens a session as
        // unlock does, and the text then asks for a new password, which changeVaultPassword sets.
        link.openSession("recover", JSONObject().put("answers", JSONArray(answers)), vaultSession, "Vault kurtariliyor")
        link.refresh(vaultSession, vaultStatus, vaultItems)
        "Vault kurtarildi. Yeni bir sifre belirle."
    }
}

internal fun changeVaultPassword(scope: CoroutineScope, busy: MutableState<Boolean>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, newPassphrase: String) {
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    link.launch(busy, "Vault sifresi degistirilemedi.") {
        // The change goes through openSession, so the current token is sent and replaced by the
        // one in the answer. No refresh follows, so status and items stay as they were.
        link.openSession("password", JSONObject().put("newPassphrase", newPassphrase), vaultSession, "Vault sifresi degistiriliyor")
        "Vault sifresi degistirildi."
    }
}

/**
 * The vault is closed on the phone at once (session, list, preview, pending save, preview files);
 * the PC is then told to end the session.
 */
internal fun lockVault(context: Context, scope: CoroutineScope, vaultSession: MutableState<String>, vaultItems: MutableState<List<VaultItemSummary>>, vaultStatus: MutableState<VaultStatusSummary?>, vaultPreview: MutableState<Pair<VaultItemSummary, File>?>, pendingVaultDownload: MutableState<VaultItemSummary?>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>) {
    // The token is read before clearing, so the PC request below can still send the session that
    // is being ended.
    val session = vaultSession.value
    // Local state is cleared synchronously, before any network call, so the UI shows a locked
    // vault even if the PC cannot be reached.
    vaultSession.value = ""
    vaultItems.value = emptyList()
    // copy keeps configured and the recovery questions and only sets locked; a null status stays
    // null.
    vaultStatus.value = vaultStatus.value?.copy(locked = true)
    vaultPreview.value = null
    pendingVaultDownload.value = null
    // Preview copies are deleted here, before the lock request is even sent.
    clearVaultPreviewFiles(context)
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    // The null busy means locking does not block the UI while the PC is being told.
    link.launch(null, "Vault kilitlenemedi.") {
        // With a blank session there is nothing to end on the PC, and the success text is still
        // shown.
        if (session.isNotBlank()) {
            // If this call fails, the phone stays locked, and message shows the error instead of
            // the success text.
            link.request("Vault kilitleniyor") { url, auth, bearer, path ->
                GalvaVoRepository.vaultRequestObject(url, path("lock"), auth, bearer, "POST", JSONObject(), session)
            }
        }
        "Vault kilitlendi."
    }
}

internal fun previewVaultItem(
    scope: CoroutineScope,
    message: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    vaultSession: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    vaultPreview: MutableState<Pair<VaultItemSummary, File>?>,
    item: VaultItemSummary,
) {
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    link.launch(busy, "Vault dosyasi acilamadi.") {
        // Only one preview copy exists at a time.
        vaultPreview.value = null
        // Clearing before the download means a failed download leaves no preview open and no older
        // copy on disk.
        clearVaultPreviewFiles(context)
        // The file name is the item id, a dash, then the name with every character outside A-Z,
        // a-z, 0-9, '.', '_' and '-' replaced by '_'. For example, id "42" with name "my photo
        // (1).jpg" gives "42-my_photo__1_.jpg". Non-ASCII letters are replaced as well.
        val destination = File(vaultPreviewDirectory(context), item.id + "-" + item.name.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        link.request(item.name + " aciliyor") { url, auth, bearer, path ->
            GalvaVoRepository.downloadVaultItemToFile(url, path("items/${item.id}/content"), auth, bearer, vaultSession.value, destination)
        }
        // This is set only after the download has returned, so the preview never points at a file
        // whose download threw.
        vaultPreview.value = item to destination
        null
    }
}

internal fun deleteVaultItem(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    vaultSession: MutableState<String>,
    context: Context,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    vaultStatus: MutableState<VaultStatusSummary?>,
    vaultItems: MutableState<List<VaultItemSummary>>,
    item: VaultItemSummary,
) {
    val link = VaultLink(context, scope, useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    link.launch(busy, "Vault ogesi silinemedi.") {
        // Relay mode passes a bound invoke of DeleteVaultItemAction as the relay action, and
        // runRelayUiAction calls it with the token and the resolved device.
        if (useRelay.value) {
            link.relay(item.name + " siliniyor", DeleteVaultItemAction(item, relayUrl, selectedRelayDeviceId, useRelay, vaultSession)::invoke)
        } else {
            // Local mode calls the repository directly with the PC base URL, the API key,
            // bearer=false and the current session token, on the path "/api/vault/items/<id>".
            GalvaVoRepository.deleteVaultItem(baseUrl.value, vaultPath(selectedRelayDeviceId, useRelay, "items/${item.id}"), apiKey.value, false, vaultSession.value)
        }
        // Refresh runs only after the delete has returned, so the list is reloaded from the PC. A
        // failed delete skips both the refresh and the success text.
        link.refresh(vaultSession, vaultStatus, vaultItems)
        "${item.name} silindi."
    }
}
