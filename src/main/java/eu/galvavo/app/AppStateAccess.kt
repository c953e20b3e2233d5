package eu.galvavo.app

import androidx.compose.runtime.MutableState
import java.io.File

// Reads and writes of GalvaVoApp's state holders shared by its actions.
internal fun MutableState<String>.readRelayUrl(): String = value.trim()

internal fun MutableState<String>.readRelayUsername(): String = value.trim()

internal fun MutableState<String>.readRelayPassword(): String = value

internal fun MutableState<String>.setMessage(text: String) {
    value = text
}

internal fun setPendingDownload(target: MutableState<Pair<String, RemoteFileItem>?>, value: Pair<String, RemoteFileItem>?) {
    target.value = value
}

internal fun setPendingVaultDownload(target: MutableState<VaultItemSummary?>, value: VaultItemSummary?) {
    target.value = value
}

internal fun setVaultPreview(target: MutableState<Pair<VaultItemSummary, File>?>, value: Pair<VaultItemSummary, File>?) {
    target.value = value
}

internal fun MutableState<Boolean>.readUseRelay(): Boolean = value

internal fun MutableState<String>.readBaseUrl(): String = value.trim()

internal fun MutableState<String>.readApiKey(): String = value.trim()

internal fun MutableState<String>.readFolderPath(): String = value.trim()

internal fun MutableState<Boolean>.setBusy(busy: Boolean) {
    value = busy
}
